package unnamed;

class Record {
    public byte type;
    public byte mode;
    public int code;
    public long time;
    public int size;
    public String title;
    public String body;

    public Record(byte mode, int code, long time, int size, byte type) {
        this.mode = mode;
        this.time = time;
        this.code = code;
        this.size = size;
        this.type = type;
    }

    public Record(String title, int id, String body, int code, int time, byte type) {
        this.mode = 1;
        this.title = title;
        this.code = code;
        this.type = type;
        this.time = (long) time;
        this.body = body;
    }
}
