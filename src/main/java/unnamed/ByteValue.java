/*
 * Holds one signed byte as a Value of type 2, which getIntValue returns sign-extended.
 */
package unnamed;

public class ByteValue extends Value
{

    public ByteValue(byte value)
    {
        this.value = 0;
        this.value = value;
    }

    public void setValue(int newValue)
    {
        // Values 128 to 255 wrap to negative bytes, e.g. 200 becomes -56.
        if(newValue > 127) value = (byte)(newValue - 256);
        else
        value = (byte)newValue;
    }

    public int getType()
    {
        return 2;
    }

    public int getIntValue()
    {
        return value;
    }

    public String toString()
    {
        return String.valueOf(value);
    }

    public byte value;
}
