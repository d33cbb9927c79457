/*
 * Holds a long as a Value of type 4. setValue stores an int, and getIntValue cuts the long down to
 * its low 32 bits.
 */
package unnamed;

public class NumericValue extends Value {
    public long value;

    public NumericValue(long value) {
        this.value = 0L;
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getType() {
        return 4;
    }

    public int getIntValue() {
        return (int) this.value;
    }

    public String toString() {
        return String.valueOf(this.value);
    }
}
