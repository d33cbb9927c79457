/*
 * Returns the payload of a byte array. unpack reads the ZIP local header, then either copies
 * stored bytes or inflates them. The inflater reads the stream least significant bit first through
 * bits, decodes with tables from buildTable, and writes into out, which ensure grows. The result
 * is cached, and pos, bitBuffer and bitCount form one shared read cursor.
 */
package unnamed;

/**
 * The first entry of a ZIP archive, stored or deflated (RFC 1951). Data that does not start with a
 * ZIP local header is returned as it is.
 */
public class PackedData {
    /**
     * Base lengths and extra bit counts for length symbols 257 to 285, indexed by symbol minus
     * 257. For example, 265 has base 11 and one extra bit, giving 11 or 12.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
            4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Base distances and extra bit counts for distance codes 0 to 29. Code 4 covers distances 5
     * and 6 with one extra bit.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
            9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    // order in which a dynamic block sends its code length code lengths
    private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final byte[] data;
    private byte[] result;
    private int pos;
    private int bitBuffer;
    private int bitCount;
    private byte[] out;
    private int outLength;

    public PackedData(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        return unpack();
    }

    public byte[] unpack() {
        if (result != null) {
            return result;
        }
        // A local header is at least 30 bytes and begins with the little-endian signature
        // 0x04034b50. Shorter or other data is returned unchanged.
        if (data.length < 30 || readLE(0, 4) != 0x04034b50) {
            return result = data;
        }
        // Header fields sit at these offsets: method at 8, compressed size at 18, uncompressed
        // size at 22, and name and extra lengths at 26 and 28, which together locate the data.
        int method = readLE(8, 2);
        int size = readLE(18, 4);
        pos = 30 + readLE(26, 2) + readLE(28, 2);
        if (method == 0) {
            result = new byte[size];
            System.arraycopy(data, pos, result, 0, size);
        } else if (method == 8) {
            // The buffer starts at the declared uncompressed size, at least 256 bytes, and ensure
            // enlarges it if more bytes are decoded.
            out = new byte[Math.max(readLE(22, 4), 256)];
            inflate();
            result = new byte[outLength];
            System.arraycopy(out, 0, result, 0, outLength);
            out = null;
        } else {
            throw new IllegalArgumentException("zip method " + method);
        }
        return result;
    }

    private int readLE(int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    private int bits(int count) {
        while (bitCount < count) {
            // Each new byte enters above the bits already held, so each byte is consumed from its
            // least significant bit.
            bitBuffer |= (data[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << count) - 1);
        bitBuffer >>>= count;
        bitCount -= count;
        return value;
    }

    private void ensure(int count) {
        if (outLength + count > out.length) {
            byte[] grown = new byte[Math.max(out.length * 2, outLength + count)];
            System.arraycopy(out, 0, grown, 0, outLength);
            out = grown;
        }
    }

    private void inflate() {
        int last;
        do {
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                // stored: skip to the byte boundary, then LEN, NLEN and LEN bytes
                bitBuffer = 0;
                bitCount = 0;
                int length = readLE(pos, 2);
                pos += 4;
                ensure(length);
                System.arraycopy(data, pos, out, outLength, length);
                pos += length;
                outLength += length;
            } else if (type == 1) {
                // The fixed code gives literal lengths of 8 for 0-143, 9 for 144-255, 7 for
                // 256-279 and 8 for 280-287. All 30 distance codes take 5 bits and are stored
                // after the literals.
                int[] lengths = new int[288 + 30];
                for (int i = 0; i < 288; i++) {
                    lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                }
                for (int i = 0; i < 30; i++) {
                    lengths[288 + i] = 5;
                }
                inflateCodes(buildTable(lengths, 0, 288), buildTable(lengths, 288, 30));
            } else if (type == 2) {
                int literalCount = bits(5) + 257;
                int distCount = bits(5) + 1;
                int codeCount = bits(4) + 4;
                int[] codeLengths = new int[19];
                for (int i = 0; i < codeCount; i++) {
                    codeLengths[ORDER[i]] = bits(3);
                }
                int[][] lengthCode = buildTable(codeLengths, 0, 19);
                int[] lengths = new int[literalCount + distCount];
                for (int i = 0; i < lengths.length; ) {
                    int symbol = decode(lengthCode);
                    if (symbol < 16) {
                        lengths[i++] = symbol;
                    } else {
                        // Symbol 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros,
                        // and 18 writes 11-138 zeros.
                        int value = symbol == 16 ? lengths[i - 1] : 0;
                        int repeat = symbol == 16 ? 3 + bits(2) : symbol == 17 ? 3 + bits(3) : 11 + bits(7);
                        while (repeat-- > 0) {
                            lengths[i++] = value;
                        }
                    }
                }
                inflateCodes(buildTable(lengths, 0, literalCount), buildTable(lengths, literalCount, distCount));
            } else {
                throw new IllegalArgumentException("deflate block type 3");
            }
        } while (last == 0);
    }

    private void inflateCodes(int[][] literals, int[][] distances) {
        while (true) {
            int symbol = decode(literals);
            if (symbol < 256) {
                ensure(1);
                out[outLength++] = (byte) symbol;
            } else if (symbol == 256) {
                return;
            } else {
                symbol -= 257;
                int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                int code = decode(distances);
                int distance = DIST_BASE[code] + bits(DIST_EXTRA[code]);
                ensure(length);
                // Bytes are copied one at a time, so a distance shorter than the length repeats
                // fresh output. Distance 1 with length 5 writes the last byte five times.
                for (int i = 0; i < length; i++, outLength++) {
                    out[outLength] = out[outLength - distance];
                }
            }
        }
    }

    /** A canonical Huffman code: [0] the number of codes of each length 1..15, [1] the symbols in code order. */
    private static int[][] buildTable(int[] lengths, int offset, int count) {
        int[] counts = new int[16];
        int[] symbols = new int[count];
        int[] next = new int[16];
        for (int i = 0; i < count; i++) {
            counts[lengths[offset + i]]++;
        }
        // next[len] becomes the first index in symbols for codes of length len. Lengths {2, 1, 3,
        // 3} give counts 1, 1, 2, next 0, 1, 2, and symbols {1, 0, 2, 3}.
        for (int len = 1; len < 15; len++) {
            next[len + 1] = next[len] + counts[len];
        }
        for (int i = 0; i < count; i++) {
            if (lengths[offset + i] != 0) {
                symbols[next[lengths[offset + i]]++] = i;
            }
        }
        return new int[][] {counts, symbols};
    }

    private int decode(int[][] table) {
        int code = 0;
        int first = 0;
        int index = 0;
        // Code bits are read most significant first and compared with the first code of each
        // length. With the table above, bit 0 returns symbol 1, while bits 1 then 0 form code 2 at
        // length 2 and return symbol 0.
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int count = table[0][len];
            if (code - count < first) {
                return table[1][index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new IllegalArgumentException("bad deflate code");
    }
}
