package unnamed;

public class ByteValue extends Value
{

    public ByteValue(byte byte0)
    {
        value = 0;
        value = byte0;
    }

    /**
     * Values 128–255 map to their signed byte, e.g. 200 becomes -56.
     */
    public void setValue(int i)
    {
        if(i > 127) value = (byte)(i - 256);
        else
        value = (byte)i;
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
