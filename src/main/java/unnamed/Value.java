/*
 * Abstract typed value; reset sets it to zero through the subclass's setValue.
 */
package unnamed;

public abstract class Value {
    public abstract int getType();

    public abstract void setValue(int value);

    public abstract int getIntValue();

    public void reset() {
        setValue(0);
    }
}
