/*
 * Keeps an ordered list of typed values decoded from a stream and sends commands made of Values.
 * readValues appends one entry per tag byte until the stream ends. Each getter casts the entry at
 * an index to the type expected there. Every send method resets a ConstantWriter with a command
 * id, writes the values in argument order and sends the bytes through Network.session.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ValueTable {

    public static ValueTable instance;
    /**
     * Entries are only appended here, so a second readValues continues the indices where the first
     * one ended.
     */
    public Vector values = new Vector();

    public static ValueTable getInstance() {
        if (instance == null) {
            instance = new ValueTable();
        }
        return instance;
    }

    public void readValues(DataInputStream dis) throws IOException {
        try {
            byte valueType;
            // A tag byte of 255 is also -1 after the cast and ends reading, just like the end of
            // the stream.
            while ((valueType = (byte) dis.read()) != -1) {
                // Tags 1 and 3 both read a short, and tags 4 and 5 both read an int. Any other tag
                // consumes only its own byte and adds no entry.
                switch (valueType) {
                    case 2 :
                        byte byteVal = dis.readByte();
                        this.values.addElement(new ByteValue(byteVal));
                        break;
                    case 1 :
                    case 3 :
                        short shortVal = dis.readShort();
                        this.values.addElement(new ShortItem(shortVal));
                        break;
                    case 4 :
                    case 5 :
                        int intVal = dis.readInt();
                        this.values.addElement(new IntValue(intVal));
                        break;
                    case 6 :
                        StringValue sv = new StringValue(StringCodec.readString(dis));
                        this.values.addElement(sv);
                        break;
                    case 7 :
                        // The length is unsigned, 0 to 65535, so a raw short of -1 gives 65535
                        // bytes.
                        int length = GraphicsUtil.toUnsignedShort(dis.readShort());
                        byte[] data = new byte[length];
                        dis.readFully(data);
                        this.values.addElement(data);
                }
            }
        }
        catch (IOException e) {
            // A stream that ends inside an entry still leaves the earlier entries in values when
            // the exception is rethrown.
            throw e;
        }
    }

    /**
     * Past the end it returns 0. A negative index throws from elementAt, and an entry of another
     * type throws ClassCastException. The other getters follow the same rules, with null as their
     * default.
     */
    public byte getByte(int index) {
        if (this.values != null && index < this.values.size()) {
            ByteValue bv = (ByteValue) this.values.elementAt(index);
            return bv.value;
        }
        return 0;
    }

    public short getShort(int index) {
        if (this.values != null && index < this.values.size()) {
            ShortItem si = (ShortItem) this.values.elementAt(index);
            return si.value;
        }
        return 0;
    }

    public int getInt(int index) {
        if (this.values != null && index < this.values.size()) {
            IntValue iv = (IntValue) this.values.elementAt(index);
            return iv.value;
        }
        return 0;
    }

    public String getString(int index) {
        if (this.values != null && index < this.values.size()) {
            StringValue sv = (StringValue) this.values.elementAt(index);
            return sv.getText();
        }
        return null;
    }

    public byte[] getBytes(int index) {
        if (this.values != null && index < this.values.size()) {
            return (byte[]) this.values.elementAt(index);
        }
        return null;
    }

    /**
     * data[offset] gives the command id, and the entries after it become the arguments. Example:
     * offset 1 in a four-entry array sends data[1] as the id with data[2] and data[3], and data[0]
     * is not used.
     */
    public void sendTargets(Value[] data, int offset) {
        ConstantWriter w = new ConstantWriter();
        w.reset(data[offset].getIntValue());
        for (int i = offset + 1; i < data.length; ++i) {
            w.writeValue(data[i]);
        }
        Network.session.send(w.toBytes());
    }

    /**
     * The overloads below differ only in how many values follow the command id.
     */
    public void sendCommand(int cmd, Value v1) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2, Value v3) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        w.writeValue(v3);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2, Value v3, Value v4) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        w.writeValue(v3);
        w.writeValue(v4);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2, Value v3, Value v4, Value v5) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        w.writeValue(v3);
        w.writeValue(v4);
        w.writeValue(v5);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2, Value v3, Value v4, Value v5, Value v6) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        w.writeValue(v3);
        w.writeValue(v4);
        w.writeValue(v5);
        w.writeValue(v6);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2, Value v3, Value v4, Value v5, Value v6, Value v7) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        w.writeValue(v3);
        w.writeValue(v4);
        w.writeValue(v5);
        w.writeValue(v6);
        w.writeValue(v7);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2, Value v3, Value v4, Value v5, Value v6, Value v7, Value v8) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        w.writeValue(v3);
        w.writeValue(v4);
        w.writeValue(v5);
        w.writeValue(v6);
        w.writeValue(v7);
        w.writeValue(v8);
        Network.session.send(w.toBytes());
    }

    public void sendCommand(int cmd, Value v1, Value v2, Value v3, Value v4, Value v5, Value v6, Value v7, Value v8, Value v9) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        w.writeValue(v3);
        w.writeValue(v4);
        w.writeValue(v5);
        w.writeValue(v6);
        w.writeValue(v7);
        w.writeValue(v8);
        w.writeValue(v9);
        Network.session.send(w.toBytes());
    }

    /**
     * The fixed values are written before the array's entries. An empty array sends only the fixed
     * values.
     */
    public void sendCommandArray(int cmd, Value v, Value[] targets) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v);
        for (int i = 0; i < targets.length; ++i) {
            w.writeValue(targets[i]);
        }
        Network.session.send(w.toBytes());
    }

    public void sendCommandArray(int cmd, Value v1, Value v2, Value[] targets) {
        ConstantWriter w = new ConstantWriter();
        w.reset(cmd);
        w.writeValue(v1);
        w.writeValue(v2);
        for (int i = 0; i < targets.length; ++i) {
            w.writeValue(targets[i]);
        }
        Network.session.send(w.toBytes());
    }
}
