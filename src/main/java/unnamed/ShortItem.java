/*
 * Holds one short in the Value hierarchy, reporting type code 3 and giving the value back widened
 * to int or as decimal text.
 */
package unnamed;

public class ShortItem extends Value {
    public short value;

    public ShortItem(short value) {
        this.value = 0;
        this.value = value;
    }

    @Override
    public void setValue(int newValue) {
        // The cast keeps the low 16 bits: 70000 becomes 4464.
        this.value = (short)newValue;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public int getIntValue() {
        return this.value;
    }

    public String toString() {
        return String.valueOf(this.value);
    }
}
