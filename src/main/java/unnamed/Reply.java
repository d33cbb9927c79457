/*
 * Decodes a short status and then a value table from the stream. Any failure leaves data null, and
 * the stream is closed only on success.
 */
package unnamed;

import java.io.DataInputStream;

class Reply {
    public short status;
    public ValueTable data;

    public Reply(DataInputStream stream) {
        try {
            this.status = stream.readShort();
            this.data = new ValueTable();
            this.data.readValues(stream);
            stream.close();
        } catch (Exception e) {
            this.data = null;
        }
    }
}
