/*
 * Holds one registration's public fields and a set of static helpers built around integer ranges.
 * isValidNumber maps a type code to one inclusive range of numbers, and matchesType, isAllowed and
 * resolveKind combine those checks into answers about a number. parseFlag and flagName convert
 * between label strings and single-bit flag values. The lookup path runs from findByCode or
 * findByGroup through lookup and buildLookup, which derives an image id from the code, to
 * loadRecord, which builds the Allocation. The static helpers keep no state of their own; they
 * read GameStrings and call into Allocation.
 */
package unnamed;

public class Registration {
    public int id;
    public int number;
    public short level;
    public short rank;
    public int count;
    public short sortOrder;
    public short weight;
    public byte tier;
    /**
     * Only bit 0x80 is read here, by isActive.
     */
    public short statusFlags;
    public short extra;
    public int timestamp;
    public byte channel;
    public String label;
    public int seed;
    /**
     * Used as the lookup code by findByGroup.
     */
    public short group;
    public String description;
    public Value[] items;

    /**
     * level and rank start at 1 while every other numeric field keeps Java's default of 0; label
     * is first set to "" and then replaced by the argument, so a null argument leaves label null.
     */
    public Registration(int id, int number, String label) {
        this.level = 1;
        this.rank = 1;
        this.label = "";
        this.id = id;
        this.number = number;
        this.label = label;
    }

    public int getNumber() {
        return this.number;
    }

    /**
     * True when bit 0x80 of statusFlags is set; the other bits are ignored, so statusFlags of 0x81
     * and 0x80 both count.
     */
    public boolean isActive() {
        return (this.statusFlags & 0x80) != 0;
    }

    /**
     * The flag argument is ignored, so both overloads give the same result for the same code.
     */
    public static Allocation findByCode(int code, boolean flag) {
        return Registration.lookup(code);
    }

    public static Allocation findByCode(int code) {
        return Registration.lookup(code);
    }

    /**
     * The short group field is widened to int and used as the code, so a negative group reaches
     * lookup as a negative code.
     */
    public Allocation findByGroup() {
        return Registration.lookup(this.group);
    }

    /**
     * Adds 94967296 + 4200000000, which is 4294967296 (2^32), to a negative int, reading its bits
     * as unsigned: -1 gives 4294967295 and -2094967297 gives 2199999999. Non-negative values come
     * back unchanged.
     */
    public static long toUnsigned(int value) {
        long result = value;
        if (value < 0) {
            return value + 94967296L + 4200000000L;
        }
        return result;
    }

    /**
     * Each type code maps to one inclusive range; a type with no case, or a number outside its
     * range, gives false. Because number is a signed int, ranges above 2147483647 are written as
     * negative bounds that denote the same bit patterns read unsigned.
     */
    public static boolean isValidNumber(int type, int number) {
        // Widening to long keeps the sign, so the comparisons below are signed.
        long value = number;
        switch (type) {
            case 1: {
                if (value >= 100000L && value <= 99999999L) {
                    return true;
                }
                break;
            }
            case 2: {
                if (value >= 100000000L && value <= 199999999L) {
                    return true;
                }
                break;
            }
            case 3: {
                if (value >= 200000000L && value <= 299999999L) {
                    return true;
                }
                break;
            }
            case 4: {
                if (value >= 400000000L && value <= 499999999L) {
                    return true;
                }
                break;
            }
            case 5: {
                if (value >= 500000000L && value <= 599999999L) {
                    return true;
                }
                break;
            }
            case 6: {
                if (value >= 800000000L && value <= 899999999L) {
                    return true;
                }
                break;
            }
            case 7: {
                if (value >= 1000000000L && value <= 1099999999L) {
                    return true;
                }
                break;
            }
            case 10: {
                if (value >= 600000000L && value <= 699999999L) {
                    return true;
                }
                break;
            }
            case 11: {
                if (value >= 900000000L && value <= 999999999L) {
                    return true;
                }
                break;
            }
            case 12: {
                if (value >= 1500000000L && value <= 1599999999L) {
                    return true;
                }
                break;
            }
            case 20: {
                if (value >= 1110000000L && value <= 1119999999L) {
                    return true;
                }
                break;
            }
            case 22: {
                if (value >= 1130000000L && value <= 1139999999L) {
                    return true;
                }
                break;
            }
            case 24: {
                if (value >= 1150000000L && value <= 1159999999L) {
                    return true;
                }
                break;
            }
            case 34: {
                if (value >= 1310000000L && value <= 1319999999L) {
                    return true;
                }
                break;
            }
            case 36: {
                if (value >= 1330000000L && value <= 1339999999L) {
                    return true;
                }
                break;
            }
            case 38: {
                if (value >= 1350000000L && value <= 1359999999L) {
                    return true;
                }
                break;
            }
            case 110: {
                // Type 110 spans 32768 to 1999999999, which contains the ranges of many other
                // positive types, so a number can pass this check and a narrower type's check at
                // once.
                if (value >= 32768L && value <= 1999999999L) {
                    return true;
                }
                break;
            }
            case 160: {
                if (value >= 1600000000L && value <= 1699999999L) {
                    return true;
                }
                break;
            }
            case 170: {
                if (value >= 1700000000L && value <= 1799999999L) {
                    return true;
                }
                break;
            }
            case 180: {
                // This range, 1110000000 to 1199999999, contains the ranges of types 20, 22 and
                // 24.
                if (value >= 1110000000L && value <= 1199999999L) {
                    return true;
                }
                break;
            }
            case 200: {
                if (value >= 2000000000L && value <= 2099999999L) {
                    return true;
                }
                break;
            }
            case 202: {
                if (value >= 2000000000L && value <= 2009999999L) {
                    return true;
                }
                break;
            }
            case 203: {
                // Both sides go through toUnsigned, so this accepts numbers whose unsigned reading
                // lies between 2100000000 and 2199999999: ints from 2100000000 up to 2147483647
                // pass as they are, and negatives up to -2094967297 pass after conversion.
                if (Registration.toUnsigned((int)value) >= 2100000000L && Registration.toUnsigned((int)value) <= Registration.toUnsigned(-2094967297)) {
                    return true;
                }
                break;
            }
            case 204: {
                // Read unsigned, these bounds are 2300000000 and 2399999999, since -1994967296 +
                // 4294967296 = 2300000000; the negative cases that follow work the same way.
                if (value >= -1994967296L && value <= -1894967297L) {
                    return true;
                }
                break;
            }
            case 205: {
                if (value >= -1894967296L && value <= -1794967297L) {
                    return true;
                }
                break;
            }
            case 207: {
                if (value >= -1979967296L && value <= -1974967297L) {
                    return true;
                }
                break;
            }
            case 208: {
                if (value >= -1974967296L && value <= -1964967297L) {
                    return true;
                }
                break;
            }
            case 209: {
                if (value >= -1952857296L && value <= -1952767297L) {
                    return true;
                }
                break;
            }
            case 210: {
                if (value >= -1952757296L && value <= -1952667297L) {
                    return true;
                }
                break;
            }
            case 211: {
                if (value >= -1942157296L && value <= -1942097297L) {
                    return true;
                }
                break;
            }
            case 212: {
                if (value >= -1951757296L && value <= -1951747297L) {
                    return true;
                }
                break;
            }
            case 213: {
                if (value >= -1951857296L && value <= -1951847297L) {
                    return true;
                }
                break;
            }
            case 214: {
                if (value >= -1951847296L && value <= -1951837297L) {
                    return true;
                }
                break;
            }
            case 215: {
                if (value >= -1951747296L && value <= -1951737297L) {
                    return true;
                }
                break;
            }
            case 216: {
                if (value >= -1939967296L && value <= -1939467297L) {
                    return true;
                }
                break;
            }
            case 217: {
                // Type 217's bounds correspond to 3000000000 through 3999999999 read unsigned.
                if (value >= -1294967296L && value <= -294967297L) {
                    return true;
                }
                break;
            }
            case 218: {
                if (value >= -1939467296L && value <= -1938967297L) {
                    return true;
                }
                break;
            }
            case 219: {
                if (value >= 2020000000L && value <= 2029999999L) {
                    return true;
                }
                break;
            }
            case 780: {
                if (value >= 1310000000L && value <= 1399999999L) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Types 1 to 7, 10 to 12, 20 to 26, 34, 36 and 38 defer to isValidNumber with the same type;
     * 21, 23, 25 and 26 have no case there, so they give false. Type 9 checks against type 170's
     * range, type 13 against its own range, and any other type gives false.
     */
    public static boolean matchesType(int type, int number) {
        switch (type) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 34:
            case 36:
            case 38: {
                return isValidNumber(type, number);
            }
            case 9: {
                return isValidNumber(170, number);
            }
            case 13: {
                // The int is widened for the long comparison, so the check is signed; 1600000000
                // to 1799999999 joins the ranges of types 160 and 170.
                if (number >= 1600000000L && number <= 1799999999L) {
                    return true;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12: {
                return isValidNumber(type, number);
            }
        }
        return false;
    }

    public static Allocation lookup(int code) {
        // Always asks buildLookup to create, so the result comes from loadRecord's create branch
        // and lookup never returns null.
        return Registration.buildLookup(code, true);
    }

    public static Allocation buildLookup(int code, boolean create) {
        // The image id keeps the code's hundreds and above and adds fixed offsets: code 1234 gives
        // 4000000 + 12 * 10000 + 1616 = 4121616. Integer division truncates toward zero, so code
        // -150 gives 4000000 - 10000 + 1616 = 3991616.
        return Registration.loadRecord(4000000 + code / 100 * 10000 + 1616, code, create);
    }

    public static Allocation loadRecord(int imageId, int number, boolean create) {
        // slot is the number's last two digits, so 1234 gives 34; Java's remainder keeps the sign,
        // so a negative number gives a slot from -99 to 0.
        int slot = number % 100;
        // With create set, a record is always returned. When no stored record exists for the image id,
        // a record built from 5610000 is returned in its place.
        if (create) {
            Allocation record = new Allocation(imageId, slot);
            // Only a null result from resolveImage matters here; in that case the record built
            // with slot is discarded.
            if (Allocation.resolveImage(imageId, null) == null) {
                record = new Allocation(5610000);
            }
            if (record.getWidth() < slot * (imageId % 100)) {
                int index = 0;
            }
            return record;
        }
        // Without create, the image is loaded and cached and null is returned.
        Allocation.loadAndCacheImage(imageId);
        return null;
    }

    /**
     * Flag 1 allows any number. Flag 2 allows a number outside the given type's range but inside
     * type 110's, flag 4 one inside type 203's, flag 8 one in neither 110's nor 203's range, and
     * flag 16 one inside type 205's; every other flag gives false. The type argument is used only
     * for flag 2.
     */
    public static boolean isAllowed(int flag, int number, int type) {
        if (flag == 1) {
            return true;
        }
        if (flag == 2) {
            if (Registration.isValidNumber(type, number)) {
                return false;
            }
            return Registration.isValidNumber(110, number);
        }
        if (flag == 4) {
            return Registration.isValidNumber(203, number);
        }
        if (flag == 8) {
            if (!Registration.isValidNumber(110, number) && !Registration.isValidNumber(203, number)) {
                return true;
            }
        } else if (flag == 16) {
            return Registration.isValidNumber(205, number);
        }
        return false;
    }

    /**
     * Sorts a number into three kinds matching isAllowed's flags 2, 4 and 8. The ranges of types
     * 110 and 203 do not overlap, so the test order does not change the result; a number below
     * 32768, including 0, or one from 2000000000 to 2099999999, falls to 8.
     */
    public static int resolveKind(int number) {
        int kind;
        if (Registration.isValidNumber(110, number)) {
            kind = 2;
        } else if (Registration.isValidNumber(203, number)) {
            kind = 4;
        } else {
            kind = 8;
        }
        return kind;
    }

    /**
     * Compares the label against GameStrings entries and a few literal labels, in order, returning
     * the first match's flag; a null or empty label, or one that matches nothing, gives -1. Each
     * flag returned is a single bit.
     */
    public static int parseFlag(String label) {
        int flag = -1;
        if (label != null && !label.equals("")) {
            if (label.equals(GameStrings.messages[175])) {
                flag = 1;
            } else if (label.equals(GameStrings.messages[169])) {
                flag = 2;
            } else if (label.equals(GameStrings.actionLabels[80])) {
                flag = 4;
            } else if (label.equals(GameStrings.actionLabels[33])) {
                flag = 8;
            } else if (label.equals(GameStrings.actionLabels[48])) {
                flag = 16;
            } else if (label.equals("Th\u00fa nu\u00f4i/C\u01b0\u1ee1i")) {
                flag = 1024;
            } else if (label.equals(GameStrings.actionLabels[148])) {
                flag = 256;
            } else if (label.equals(GameStrings.actionLabels[69])) {
                flag = 2048;
            } else if (label.equals(GameStrings.actionLabels[111])) {
                flag = 16384;
            } else if (label.equals(GameStrings.actionLabels[101])) {
                flag = 65536;
            } else if (label.equals(GameStrings.actionLabels[117])) {
                flag = 131072;
            } else if (label.equals(GameStrings.uiLabels[20])) {
                flag = 262144;
            } else if (label.equals(GameStrings.actionLabels[120])) {
                flag = 32;
            } else if (label.equals("X\u00e2y d\u1ef1ng")) {
                flag = 524288;
            } else if (label.equals("M\u00f3ng")) {
                flag = 1048576;
            } else if (label.equals(GameStrings.actionLabels[120])) {
                flag = 2097152;
            } else if (label.equals("\u0110\u1eb7c bi\u1ec7t")) {
                flag = 4194304;
            }
        }
        return flag;
    }

    /**
     * Maps single-bit flags to their display label, using GameStrings entries or literal strings;
     * flags with no case, including -1 and combinations of bits, give the empty string.
     */
    public static String flagName(int flag) {
        switch (flag) {
            case 1: {
                return GameStrings.messages[175];
            }
            case 2: {
                return GameStrings.messages[169];
            }
            case 4: {
                return GameStrings.actionLabels[80];
            }
            case 8: {
                return GameStrings.actionLabels[33];
            }
            case 16: {
                return GameStrings.actionLabels[48];
            }
            case 256: {
                return GameStrings.actionLabels[148];
            }
            case 1024: {
                return "Th\u00fa/C\u01b0\u1ee1i";
            }
            case 2048: {
                return GameStrings.actionLabels[69];
            }
            case 8192: {
                return "Y\u00eau th\u00fa";
            }
            case 16384: {
                return GameStrings.actionLabels[111];
            }
            case 65536: {
                return GameStrings.actionLabels[101];
            }
            case 131072: {
                return GameStrings.actionLabels[117];
            }
            case 262144: {
                return GameStrings.uiLabels[20];
            }
            case 524288: {
                return "X\u00e2y d\u1ef1ng";
            }
            case 1048576: {
                return "M\u00f3ng";
            }
            case 2097152: {
                return GameStrings.actionLabels[120];
            }
            case 4194304: {
                return "\u0110\u1eb7c bi\u1ec7t";
            }
            default: {
                return "";
            }
        }
    }
}
