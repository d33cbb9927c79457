/*
 * Reads a resource laid out as a group count followed by groups, each a byte length and then
 * values that are compact signed integers or length-prefixed UTF-8 strings. remaining tracks the
 * bytes left in the current group: hasNext opens the next group once it is spent, and each read
 * subtracts its encoded size.
 */
package unnamed;

import java.io.InputStream;

public class VarIntReader {

  private InputStream input;
  private int count;
  private int index;
  private int remaining;

  public boolean isEnd() {
    if (input == null) return true;
    else return false;
  }

  private void readHeader() {
    try {
      count = readVarInt((byte) input.read());

      remaining = 0;
      index = 0;
    } catch (Exception e) {
    }
  }

  public boolean hasNext() {
    if (index >= count) return false;
    if (remaining <= 0) {
      index++;
      try {
        // This assignment replaces the decrement that readVarInt made while reading the length.
        remaining = readVarInt((byte) input.read());
      } catch (Exception e) {
      }
    }
    return true;
  }

  public Object readObject() {
    short length;
    Object value = null;
    if (remaining <= 0) return null;
    try {
      byte first = (byte) input.read();
      // A first byte with both top bits set starts a string: its low six bits and the next byte
      // form a 14-bit length, and the two header bytes count toward remaining.
      if ((first & 0xc0) == 192) {
        length = (short) ((first & 0x3f) << 8 | input.read());
        remaining -= length + 2;
        value = GraphicsUtil.readUtf8String(input, length);
      } else {
        value = new Integer(readVarInt(first));
      }
    } catch (Exception e) {
    }
    return value;
  }

  /**
   * The top two bits pick a size of 1, 2, 4 or 5 bytes, and bit 0x20 is the sign of the leading
   * six bits; 0x45 0x10 decodes to 0x510 = 1296, and 0x3F alone to -1.
   */
  private int readVarInt(byte firstByte) {
    int value;
    value = 0;
    try {
      int type = firstByte & 0xc0;
      int sign = (firstByte & 0x20) == 0 ? firstByte & 0x3f : firstByte | 0xc0;
      if (type == 0) {
        value = (byte) sign;
      } else if (type == 64) {
        value = sign << 8;
        value = (short) (value | (byte) input.read() & 0xff);
      } else if (type == 128) {
        value = sign;
        for (int j = 0; j < 3; j++) {
          value <<= 8;
          value |= (byte) input.read() & 0xff;
        }
      } else if (type == 192) {
        value = sign;
        for (int k = 0; k < 4; k++) {
          value <<= 8;
          value |= (byte) input.read() & 0xff;
        }
      }
    } catch (Exception e) {
    }
    remaining -= sizeOf(value);
    return value;
  }

  public int readInt() {
    int result;
    if (remaining <= 0) return -1;
    result = 0;
    try {
      result = readVarInt((byte) input.read());
    } catch (Exception e) {
    }
    return result;
  }

  public int sizeOf(int value) {
    if (value <= 31 && value >= -32) return 1;
    if (value <= 8191 && value >= -8192) return 2;
    if (value <= 0x1fffffff && value >= 0xe0000000) return 4;
    if (value <= 0x7fffffff && value >= 0x80000000) return 5;
    return 0;
  }

  public VarIntReader(String resourceName) {
    input = GraphicsUtil.openResource(resourceName);
    readHeader();
  }
}
