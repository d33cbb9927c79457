/*
 * Builds a byte buffer of tagged constants: reset writes a 16-bit entry count, then each write
 * call appends one tag byte (2 byte, 3 short, 4 int, 6 UTF-8 string) followed by its big-endian
 * payload through a DataOutputStream. reset must come first for each table, because the count is
 * written only there and is never checked against the entries that follow. toBytes returns
 * everything written since the last reset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantWriter {
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;

    public ConstantWriter() {
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);
    }

    /**
     * Clears earlier output so the count becomes the first two bytes; the caller must pass the
     * number of entries it is about to write.
     */
    public void reset(int count) {
        try {
            buffer.reset();
            output.writeShort(count);
        } catch (IOException e) {}
    }

    public void writeString(String val) {
        try {
            // The length prefix counts UTF-8 bytes, not characters, so a string holding one
            // two-byte character gets a length of 2; writeShort keeps only the low 16 bits of the
            // length.
            byte[] data = val.getBytes("UTF-8");
            output.writeByte(6);
            output.writeShort(data.length);
            output.write(data, 0, data.length);
        } catch (IOException e) {}
    }

    public void writeByteValue(int val) {
        try {
            output.writeByte(2);
            // writeByte keeps only the low 8 bits, so 300 is written as 44.
            output.writeByte(val);
        } catch (IOException e) {}
    }

    public void writeShortValue(int val) {
        try {
            output.writeByte(3);
            output.writeShort(val);
        } catch (IOException e) {}
    }

    public void writeIntValue(int val) {
        try {
            output.writeByte(4);
            output.writeInt(val);
        } catch (IOException e) {}
    }

    /**
     * Types 4 and 5 both go out under tag 4, so a reader cannot tell them apart; any other type
     * writes nothing at all, which leaves fewer entries than the count from reset.
     */
    public void writeValue(Value val) {
        switch (val.getType()) {
            case 2:
                writeByteValue(val.getIntValue());
                break;
            case 3:
                writeShortValue(val.getIntValue());
                break;
            case 4:
            case 5:
                writeIntValue(val.getIntValue());
                break;
            case 6:
                writeString(val.toString());
                break;
        }
    }

    public byte[] toBytes() {
        return buffer.toByteArray();
    }
}
