/*
 * Wraps a byte array in a ByteArrayInputStream so that callers can read it as an InputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteStreams {
    public static InputStream toInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }
}
