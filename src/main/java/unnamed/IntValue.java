/*
 * A Value holding one int with type code 4, read and written directly and printed as decimal text.
 */
package unnamed;

public class IntValue extends Value {

    public int value = 0;

    public IntValue(int value) {
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getType() {
        return 4;
    }

    public int getIntValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
