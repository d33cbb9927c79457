package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StringCodec {
    /** Reads a string as ConstantWriter writes it: an unsigned short byte count, then UTF-8. */
    public static String readString(DataInputStream dis) throws IOException {
        // The count is at most 65535 bytes; a stream that ends early makes readFully throw
        // EOFException.
        byte[] data = new byte[dis.readUnsignedShort()];
        dis.readFully(data);
        return new String(data, "UTF-8");
    }
}
