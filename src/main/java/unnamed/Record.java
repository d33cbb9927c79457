/*
 * Holds one record's fields. The first constructor fills the numeric fields; the second sets mode
 * to 1 and keeps title and body text along with code, value and type.
 */
package unnamed;

class Record {
    public byte type;
    public byte mode;
    public int code;
    public long value;
    public int size;
    public String title;
    public String body;

    public Record(byte mode, int code, long value, int size, byte type) {
        this.mode = mode;
        this.value = value;
        this.code = code;
        this.size = size;
        this.type = type;
    }

    public Record(String title, int action, String body, int code, int value, byte type) {
        this.mode = 1;
        this.title = title;
        this.code = code;
        this.type = type;
        this.value = value;
        this.body = body;
    }
}
