/*
 * Holds the program-wide constants and shared settings in public static fields: display text
 * grouped into string arrays, a keypad letter table, a key-code byte table, color values, a set of
 * record names, a base font, and a few mutable layout and loop values. Any class reads or
 * reassigns these fields directly, with no accessors or synchronization; only running is declared
 * volatile. One static initializer sets every value. The JVM runs it once, on the first access to
 * any static field here, before that access completes. That first access also creates a font
 * through the LCDUI API, so it has to happen where that API is available.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Declares no instance state, so everything here is reached through the class itself and is shared
 * by every caller in the process.
 */
public class GameStrings {
    /**
     * Labels are identified only by position. Several texts occur at more than one index, and a
     * few slots are blank, so a search by text finds only the first copy, and deleting an entry
     * renumbers every later one.
     */
    public static String[] actionLabels;
    /**
     * Long runs of empty strings still occupy indices here. Removing or inserting one shifts every
     * label after it. At least one entry begins with a space, and that space is part of its value.
     */
    public static String[] uiLabels;
    /**
     * Six entries. Five are a single slash, and only index 4 holds text.
     */
    public static String[] wapSpeedLabels;
    /**
     * The largest table, with text entries interleaved with many empty slots. Some entries embed
     * marker sequences, such as an asterisk followed by a digit or the pair @#, which nothing in
     * this class expands. Several entries start or end with runs of spaces. Both the markers and
     * the spaces belong to the stored value, so an edit should keep them.
     */
    public static String[] messages;
    /**
     * Eight tags. The first seven are bracketed short forms, and the eighth is unbracketed and
     * ends in a colon.
     */
    public static String[] channelTags;
    /**
     * Seven names, the same count as the rows of themePalettes, though nothing here links an index
     * in one to a row in the other.
     */
    public static String[] colorNames;
    /**
     * A short that starts at 3 and, being non-final, can be reassigned at run time by any class.
     */
    public static short defaultLevel;
    /**
     * The final modifier fixes only the array reference. Any class can still overwrite its
     * elements.
     */
    public static final String[] keypadLetters;
    /**
     * Non-final, so the whole string can be replaced. Character positions are set out in the
     * static block.
     */
    public static String alphabetChars;
    /**
     * Eleven ints, each between 0 and 16777215, so each fits in 24 bits. Final fixes the reference
     * but not the elements.
     */
    public static final int[] colorPalette;
    /**
     * Two values. The second equals colorPalette[8].
     */
    public static final int[] colorPair;
    /**
     * Stored as bytes, so every entry must lie between -128 and 127. A value outside that range
     * would not compile here.
     */
    public static final byte[] keyCodeMap;
    /**
     * The seven names from here through autoAddRecordName share one prefix and end in _A.
     */
    public static String loginRecordName;
    public static String loginSRecordName;
    public static String registerRecordName;
    public static String systemSetRecordName;
    public static String netSetRecordName;
    public static String fengBaoRecordName;
    public static String autoAddRecordName;
    /**
     * Unlike the other eight names, this one has neither the shared prefix nor the _A suffix.
     */
    public static String recordStoreName;
    public static String skillDataRecordName;
    /**
     * Seven rows of four ints each. Row 0, entries 1 to 3, supplies the starting backgroundColor,
     * textColor and borderColor.
     */
    public static final int[][] themePalettes;
    /**
     * These four are plain ints, copied from literals rather than bound to the table. Reassigning
     * one leaves themePalettes unchanged, and editing themePalettes does not update them.
     */
    public static int accentColor;
    public static int backgroundColor;
    public static int textColor;
    public static int borderColor;
    /**
     * The explicit zero in the static block matches the JVM default for an int field.
     */
    public static int selectedIndex;
    public static int scrollOffset;
    /**
     * Starts at 100 and is mutable.
     */
    public static int maxValue;
    /**
     * Created once during class initialization and never replaced, because the field is final.
     */
    public static final Font baseFont;
    /**
     * Fixed once the class is initialized. lineHeight starts from the same value but stays
     * assignable, so the two can later differ.
     */
    public static final int fontHeight;
    public static int lineHeight;
    /**
     * Starts at 80, with panelHeight at 200. Both are mutable.
     */
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Declared volatile so that a write made by one thread is seen by later reads in other threads
     * without locking. This gives visibility only: a check followed by a set is still not atomic.
     */
    public static volatile boolean running;
    /**
     * Starts false and, unlike running, is not volatile, so cross-thread visibility of changes has
     * no guarantee from this field alone.
     */
    public static boolean enabled;
    /**
     * Starts at 100. No unit is fixed by this class.
     */
    public static int frameDelay;
    /**
     * Never assigned in the static block, so it holds the int default 0 until other code sets it.
     */
    public static int glyphHeight;
    
    static {
        // The assignments run once, in textual order. If any of them throws, for example the font
        // lookup below, the first use of the class fails with ExceptionInInitializerError and
        // every later use fails with NoClassDefFoundError.
        GameStrings.actionLabels = new String[] { "\u0110\u1eb7t c\u01b0\u1ee3c", "Quay l\u1ea1i", "Ki\u1ec3m tra", "S\u1eed d\u1ee5ng",
            "Bang kh\u00e1c", "V\u1ee9t", "X\u00e1c nh\u1eadn", "C\u1ea5t", "L\u1ea5y", "Mua", "B\u00e1n",
            "C\u00f4ng c\u00e1o bang", "N\u00f3i th\u1ea7m", "Tuy\u1ec7t giao", "Danh s\u00e1ch \u0111en",
            "T\u00f4n ch\u1ec9", "L\u01b0\u01a1ng", "Danh v\u1ecdng phe", "L\u0129nh ng\u1ed9", "Th\u00e1o",
            "Giao d\u1ecbch", "Ph\u1ee5c ch\u1ebf", "T\u1ed5 \u0111\u1ed9i", "B\u1ea1n", "Ch\u1eb7n", "Hu\u1ef7",
            "H\u1ecdc", "Th\u0103ng c\u1ea5p", "Nghi\u00ean c\u1ee9u", "Ki\u1ebfn t\u1ea1o", "T\u1ea5n c\u00f4ng",
            "Nhi\u1ec7m v\u1ee5 ho\u1ea1t \u0111\u1ed9ng", "Ph\u00e1p b\u1ea3o", "\u0110\u1ea1o c\u1ee5",
            "Tri\u1ec7u ho\u00e1n", "B\u1eaft th\u00fa", "Ph\u00f2ng ng\u1ef1", "T\u1ef1 \u0111\u1ed9ng",
            "Ch\u1ea1y tr\u1ed1n", "M\u00f4n ph\u00e1i", "\u0110\u1eb7c bi\u1ec7t", "Xo\u00e1", "C\u1ea1nh tranh",
            "Ki\u1ec3m tra v\u1eadt ph\u1ea9m", "Ki\u1ec3m tra \u0111\u1ed1i ph\u01b0\u01a1ng", "Th\u00eam",
            "\u0110\u1ec1 ngh\u1ecb", "\u0110\u1ea1o c\u1ee5", "Nguy\u00ean li\u1ec7u", "Th\u00fa nu\u00f4i",
            "Th\u01b0\u01a1ng th\u00e0nh xu", "C\u00f4ng ngh\u1ec7", "B\u1ed5 nhi\u1ec7m", "Khai tr\u1eeb",
            "Ti\u1ebfp nh\u1eadn", "Kh\u00f4ng nh\u1eadn", "Ch\u1ee7ng t\u1ed9c", "Li\u00ean h\u1ec7", "Chat",
            "Gi\u00fap", "H\u1ecdc tr\u00f2", "Ph\u00edm", "\u0110\u1ea7y", "Th\u00f4ng tin nh\u00e2n v\u1eadt",
            "Nh\u01b0\u1eddng ng\u00f4i", "Qu\u00ean", "H\u1ea1", "B\u1ea3o kh\u1ed1 bang",
            "Th\u00f4ng tin l\u00e3nh \u0111\u1ecba", "Th\u1ecb v\u1ec7",
            "\u00d4 tr\u1ed1ng h\u00e0nh trang kh\u00f4ng \u0111\u1ee7", "Theo d\u00f5i", "\u0110i\u1ec3m ho\u00e1",
            "C\u01a1 b\u1ea3n", "Trao \u0111\u1ed5i", "X\u1ebfp v\u00e0o", "L\u1ea5y ra", "Phe c\u00e1nh",
            "V\u00e0o bang", "T\u1ef1 \u0111\u1ed9ng t\u00ecm \u0111\u01b0\u1eddng", "Nhi\u1ec7m v\u1ee5",
            "T\u00ecm \u0111\u01b0\u1eddng b\u1ea3n \u0111\u1ed3", "Thi\u1ebft l\u1eadp h\u1ec7 th\u1ed1ng", "",
            "T\u00ecm ki\u1ebfm", "B\u1ea1n b\u00e8", "Ch\u1ea5t l\u01b0\u1ee3ng h\u00ecnh \u1ea3nh",
            "\u0110\u1ed5i m\u1ee5c ti\u00eau", "Tr\u00ean", "D\u01b0\u1edbi", "Tr\u00e1i", "Ph\u1ea3i",
            "T\u1ea5n c\u00f4ng tinh l\u01b0\u01a1ng", "Ph\u00e1p thu\u1eadt", "V\u00f5 h\u1ecdc",
            "Thi\u1ebft l\u1eadp", "Cao nh\u1ea5t", "", "Kh\u00f4ng hi\u1ec7u qu\u1ea3", "Ch\u01b0a m\u1edf",
            "Tho\u00e1t bang", "Chi\u00eau th\u1ee9c", "N\u1ed9i c\u00f4ng", "Tin", "Tuy\u1ec7t h\u1ecdc",
            "Qu\u1ea3n l\u00fd bang", "H\u00e0nh trang", "Thu\u1ed9c t\u00ednh", "S\u1eeda t\u00ean", "Ph\u00f3ng sinh",
            "Sinh ho\u1ea1t", "Th\u00fa c\u01b0\u1ee1i", "Trao tr\u1ea3", "So s\u00e1nh", "Xo\u00e1",
            "Quan h\u1ec7 x\u00e3 h\u1ed9i", "Khu v\u1ef1c", "\u0110\u1eb7c k\u0129", "\u0110\u1ea5u v\u00f5",
            "H\u01b0\u1edbng d\u1eabn giang h\u1ed3", "T\u1ea1m th\u1eddi", "V\u1eadt ph\u1ea9m",
            "Th\u00e0nh vi\u00ean", "", "\u0110\u01b0\u1eddng ch\u00e9o", "\u0110\u01b0\u1eddng th\u1eb3ng",
            "Xanh n\u01b0\u1edbc bi\u1ec3n", "V\u00e0ng s\u00e1ng", "Than ch\u00ec", "C\u00e1t v\u00e0ng",
            "Xanh s\u1eabm", "\u0110\u1ecf t\u01b0\u01a1i", "N\u1ea1p th\u1ebb", "Du kh\u00e1ch \u0111\u0103ng k\u00fd",
            "Ng\u00e2n l\u01b0\u1ee3ng", "G\u1ed7", "\u0110\u00e1", "Thi\u1ebft kho\u00e1ng", "Tinh kho\u00e1ng",
            "H\u1eafc ho\u1ea3", "L\u1ea5y h\u1ebft", "\u0110\u1ed5i", "Hu\u1ef7", "C\u1ee7a c\u1ea3i",
            "Ho\u00e0n th\u00e0nh", "T\u00ecm qu\u00e1i", "Qu\u00ean", "\u0110\u1ed5i th\u00f4ng \u0111\u1ea1o",
            "Ng\u01b0\u1eddi ch\u01a1i" };
        // Blank entries are deliberate placeholders by position. Trimming them would renumber
        // every later label.
        GameStrings.uiLabels = new String[] { "C\u1eeda h\u00e0ng", "Thu n\u1ea1p th\u00e0nh vi\u00ean", "Kho",
            "\u0110\u0103ng nh\u1eadp", "H\u00e0nh trang", "Ch\u1ecdn nh\u00e2n v\u1eadt", "\u0110\u1ea5u gi\u00e1",
            "Thu\u1ed9c t\u00ednh", "T\u1eb7ng", "Ch\u1ecdn", "Chu\u1ed9c", "V\u00e0o", "Th\u00e0nh t\u1ef1u",
            "Th\u1ebf gi\u1edbi", "Ch\u1ee9c n\u0103ng", "K\u00eanh", "[\u1ea4n]",
            "Ng\u01b0\u1eddi ch\u01a1i xung quanh", "Danh s\u00e1ch NPC", "N\u00f4ng trang", "Thi\u00ean t\u01b0",
            "Gi\u1edbi t\u00ednh", "Th\u00eam b\u1ea1n", "Th\u00eam danh s\u00e1ch \u0111en", "M\u1edf r\u1ed9ng",
            "Thu l\u1ea1i", "\u0110\u1ea1o c\u1ee5 s\u1eed d\u1ee5ng", "Bang ph\u00e1i",
            "S\u00f4i n\u1ed5i h\u1eb1ng ng\u00e0y", "", "Chat", "", "Di chuy\u1ec3n (Tr\u00e1i)",
            "Di chuy\u1ec3n (Ph\u1ea3i)", "Di chuy\u1ec3n (Tr\u00ean)", "Di chuy\u1ec3n (D\u01b0\u1edbi)",
            "\u0110\u1ed5i b\u1ea3ng ph\u00edm t\u1eaft", "Ng\u1ed3i", "Tr\u1ea1ng th\u00e1i",
            "B\u1ea3n \u0111\u1ed3 th\u1ebf gi\u1edbi", "B\u1ea1n n\u00f4ng trang", "T\u00ean \u0111\u1ed9i vi\u00ean",
            "Danh s\u00e1ch \u0111\u1ed9i ng\u0169", "V\u1eadt ph\u1ea9m m\u1edbi", "Ch\u00e2u b\u00e1u",
            "K\u00ec t\u00e0i", "Th\u1eddi trang", "Trang b\u1ecb nh\u00e2n v\u1eadt",
            "Chi\u00eau th\u1ee9c v\u00f5 h\u1ecdc", "Chi ti\u1ebft k\u0129 n\u0103ng", "Ph\u1ea3n s\u01b0",
            "Th\u00f4ng tin v\u1eadt ph\u1ea9m", "Th\u1ecb v\u1ec7 th\u00fa c\u01b0\u1ee1i",
            "Quan h\u1ec7 s\u01b0 \u0111\u1ed3", "T\u00ecm khu v\u1ef1c", "B\u00e1i s\u01b0", "Nh\u1eadn \u0111\u1ec7",
            "T\u1ea1o", "T\u1ef1 \u0111\u1ed9ng", "\u0110\u1ed9i ng\u0169", "K\u0129 n\u0103ng sinh ho\u1ea1t",
            "\u0110u\u1ed5i", "T\u0103ng", "R\u1eddi \u0111\u1ed9i", "Ki\u1ec3m tra c\u1ed1ng hi\u1ebfn",
            "Nh\u1eadn c\u1ed1ng hi\u1ebfn", "Th\u1ef1c l\u1ef1c nh\u00e2n v\u1eadt",
            "C\u1ee5 th\u1ec3 ph\u1ee5 b\u1ea3n", "M\u1eddi", "C\u1ee5 th\u1ec3 ho\u1ea1t \u0111\u1ed9ng",
            "N\u1ed9i l\u1ef1c", "Kh\u00ed huy\u1ebft", "Ch\u00e2n kh\u00ed", "Ki\u1ec3m tra \u0111\u1ed9i",
            "Chi ti\u1ebft ho\u1ea1t \u0111\u1ed9ng", "Ngo\u1ea1i giao", "T\u00e0i nguy\u00ean", "X\u00e9t duy\u1ec7t",
            "L\u1ecbch s\u1eed", "B\u1ea1n th\u00f9", "T\u1ef1 t\u1ea1o", "T\u01b0\u1edbi", "D\u1eabn ra",
            "Nhi\u1ec7m v\u1ee5 c\u00f3 th\u1ec3 nh\u00e2n", "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 nh\u1eadn",
            "Nh\u00e2n v\u1eadt", "Cao nh\u00e2n \u0111i\u1ec3m ho\u00e1", "V\u00e0o n\u00f4ng trang",
            "Bang ph\u00e1i b\u00ed thu\u1eadt", "Ch\u1ee9c n\u0103ng h\u1ec7 th\u1ed1ng", "X\u00e3 giao nhanh",
            "T\u00ecm ki\u1ebfm", "Th\u00f4ng tin bang", "\u0110\u1ed9 th\u00e2n m\u1eadt",
            "\u0110\u1ecba \u0111i\u1ec3m", "B\u1ecb gi\u1ebft", "Ph\u1ee5c th\u00f9", "Ch\u1ebf t\u1ea1o",
            "Thu th\u1eadp", "", "V\u00e0o", "M\u1ed9t gi\u00e1", "ID", "C\u1ee5 th\u1ec3 nhi\u1ec7m v\u1ee5",
            "C\u00f4ng x\u01b0ng bang", "V\u00e0o", "C\u00f4ng lao", "Danh hi\u1ec7u", "Trao t\u1eb7ng",
            "Hu\u1ef7 b\u1ecf", "Tr\u1ed1ng", "\u0110en", "Lam", "", "", "", "", "", " \u0111i\u1ec3m ng\u1ed9", "",
            "K\u00eanh th\u1ebf gi\u1edbi", "K\u00eanh ri\u00eang", "K\u00eanh \u0111\u1ed9i", "K\u00eanh bang",
            "K\u00eanh khu v\u1ef1c", "K\u00eanh phe", "", "", "", "Xin", "T\u1ea7m nh\u00ecn", "5 \u00f4", "10 \u00f4",
            "To\u00e0n b\u1ed9", "", "", "", "", "", "", "T\u1ef1 \u0111\u1ed9ng u\u1ed1ng thu\u1ed1c",
            "Th\u1ea5t b\u1ea1i", "\u0110\u00e3 d\u00f9ng h\u1ebft", "", "", "", "", "", "", "", "", "", "",
            "Th\u00e1ch \u0111\u1ea5u", "T\u00ean", "", "M\u00f4n ph\u00e1i", "", "", "", "", "", "", "",
            "Ch\u01b0a xong", "", "", "", "", "H\u1ec7 th\u1ed1ng", "\u0110\u0103ng xu\u1ea5t tr\u00f2 ch\u01a1i", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "X\u1ebfp h\u1ea1ng", "Gi\u1ebft",
            "C\u1ed1ng hi\u1ebfn bang", "", "", "", "", "", "C\u00f4ng c\u00e1o h\u1ec7 th\u1ed1ng",
            "Th\u1ef1c l\u1ef1c", "", "", "", "" };
        // Only index 4 differs from the slash filler.
        GameStrings.wapSpeedLabels = new String[] { "/", "/", "/", "/", "Wap t\u1ed1c \u0111\u1ed9 ch\u1eadm", "/" };
        // Entry order carries meaning for any indexed reader, so new texts are safest appended at
        // the end or written into an existing blank slot, not inserted mid-array.
        GameStrings.messages = new String[] { "http://wap.example",
            "\u0110\u1ed9i vi\u00ean kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng t\u00ecm qu\u00e1i t\u1ef1 \u0111\u1ed9ng",
            "Khu v\u1ef1c n\u00e0y kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng t\u00ecm qu\u00e1i t\u1ef1 \u0111\u1ed9ng",
            "K\u0129 n\u0103ng n\u00e0y c\u1ea7n @# h\u1ed3i xong m\u1edbi c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng!",
            "C\u00e1c h\u1ea1 kh\u00f4ng c\u00f3 y\u00eau th\u00fa ph\u00f9 h\u1ee3p, mu\u1ed1n trao tr\u1ea3 1 ti\u00ean t\u01b0\u1edbng kh\u00f4ng?",
            "http://10.0.0.172:80", "*9T\u00ean:*0",
            "Ch\u1ec9 c\u00f3 \u0111\u1ed9i tr\u01b0\u1edfng m\u1edbi c\u00f3 th\u1ec3 l\u00e0m thao t\u00e1c n\u00e0y!",
            "Chi\u00eau th\u1ee9c n\u00e0y c\u1ea7n \u0111\u1ea1t tr\u1ea1ng th\u00e1i ch\u1ec9 \u0111\u1ecbnh m\u1edbi c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng.",
            ".png", "Xin l\u1ed7i, v\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng th\u1ec3 t\u00e1ch",
            "M\u1ee5c ti\u00eau \u0111\u00e3 ch\u1ebft!", "B\u1ea1n \u0111\u00e3 ch\u1ebft!",
            "T\u1ea1m th\u1eddi ch\u01b0a m\u1edf, h\u00e3y \u0111\u1ee3i!",
            "*0 l\u00e0 v\u1eadt ph\u1ea9m qu\u00fd tr\u1ecdng, x\u00e1c nh\u1eadn v\u1ee9t kh\u00f4ng?",
            "M\u1ee5c ti\u00eau kh\u00f4ng trong ph\u1ea1m vi k\u0129 n\u0103ng!",
            "B\u1ea3n \u0111\u1ed3 n\u00e0y kh\u00f4ng th\u1ec3 PK!",
            "H\u00e3y nh\u1eadp s\u1ed1 l\u01b0\u1ee3ng ng\u00e2n l\u01b0\u1ee3ng!",
            "Ch\u1ecdn m\u1ee5c ti\u00eau sai!", "B\u1ea1n c\u00f3 x\u00e1c nh\u1eadn d\u1eabn ra ch\u00e2n nguyen?",
            "\u0110\u00f3ng", "Gi\u1ea3n l\u01b0\u1ee3c", "Chi ti\u1ebft", "To\u00e0n \u0111\u1ed3", "Kinh nghi\u1ec7m",
            "L\u1ecbch luy\u1ec7n", "V\u00f5 hu\u00e2n", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "T\u1ef1 th\u00e2n", "M\u1ee5c ti\u00eau",
            "Tr\u1ea1ng th\u00e1i kh\u00f4ng ph\u00f9 h\u1ee3p, kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng.",
            "V\u1eadt ph\u1ea9m", "", "", "",
            "Xin l\u1ed7i, b\u1ea1n ch\u01b0a kho\u00e1 v\u1eadt ph\u1ea9m giao d\u1ecbch", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "Lo\u1ea1i binh kh\u00ed kh\u00f4ng ph\u00f9 h\u1ee3p, kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng k\u0129 n\u0103ng n\u00e0y.",
            "Tr\u1ea1ng th\u00e1i hi\u1ec7n t\u1ea1i kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng", "Kh\u00f4ng \u0111\u1ee7!",
            "\u0110ang h\u1ee3p th\u00e0nh...", "[M\u1edf]", "[\u0110\u00f3ng]",
            "\u0110\u00e3 \u0111\u1ea1t \u0111i\u1ec3m m\u1ee5c ti\u00eau, d\u1eebng t\u1ef1 \u0111\u1ed9ng t\u00ecm \u0111\u01b0\u1eddng",
            " d\u1eebng t\u1ef1 \u0111\u1ed9ng t\u00ecm \u0111\u01b0\u1eddng", "", "",
            "Kh\u00f4ng th\u1ec3 \u0111\u1ebfn m\u1ee5c ti\u00eau", "T\u00f4i", "\uff1a", "v\u1edbi", "B\u1ea1n", "",
            "", "", "", "", "[100%]", "[75%]", "[50%]", "[25%]", "[0% \u0110\u00f3ng]", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "Tin chat", "H\u00e0ng", "", "", "Thi\u1ebft l\u1eadp ph\u00edm", "", "", "", "",
            "Kh\u00f4ng th\u1ec3 \u0111\u1ebfn, h\u00e3y ch\u1ecdn khu v\u1ef1c kh\u00e1c!", "C\u1ea5p",
            "V\u1ecb tr\u00ed", "Ch\u1ecdn b\u1ea1n", "Nh\u1eadp ID",
            "H\u00e3y nh\u1eadp ng\u00e2n l\u01b0\u1ee3ng mu\u1ed1n g\u1eedi",
            "Nh\u1eadp ID m\u1ed9t ng\u01b0\u1eddi ch\u01a1i kh\u00e1c", "", "Ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng!",
            "", "", "", "",
            "Ch\u1ee9c n\u0103ng ch\u1ec9 c\u00f3 hi\u1ec7u qu\u1ea3 khi kh\u00f4ng t\u1ed5 \u0111\u1ed9i!", "", "", "",
            "", "", "", "", "", "", "\u0110\u1ee3i l\u1ec7nh", "Xu\u1ea5t chi\u1ebfn", "", "", "", "", "",
            "Tr\u1ea1ng th\u00e1i y\u1ebfu, kh\u00f4ng th\u1ec3 xu\u1ea5t chi\u1ebfn!", "", "", "",
            "Nh\u1eadp 1 t\u00ean m\u1edbi:", "T\u00ean kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng!", "", "",
            "C\u00f3 mu\u1ed1n gi\u1ea3i t\u00e1n \u0111\u1ed9i kh\u00f4ng?",
            "C\u00f3 mu\u1ed1n r\u1eddi \u0111\u1ed9i kh\u00f4ng?", "B\u1ea1n x\u00e1c nh\u1eadn \u0111em    ",
            "B\u1ea1n x\u00e1c nh\u1eadn t\u0103ng    ", "", "", "", "B\u1ea1n x\u00e1c nh\u1eadn mu\u1ed1n xo\u00e1",
            "b\u1ea1n h\u1eefu n\u00e0y kh\u00f4ng?", "", "", "", "", "", "Trang b\u1ecb", "", "", "", "",
            "S\u00e0ng l\u1ecdc", "To\u00e0n b\u1ed9", "", "", "\u0110\u1ed3 l\u1ee5c", "\u0110\u1ed3 lam",
            "\u0110\u1ed3 t\u00edm", "\u0110\u1ed3 cam", "", "", "", "", "", "", "",
            "H\u00e3y nh\u1eadp s\u1ed1 l\u01b0\u1ee3ng ch\u00ednh x\u00e1c!",
            "B\u1ea1n x\u00e1c nh\u1eadn l\u1ea5y:_Gi\u00e1 kh\u1edfi \u0111i\u1ec3m:", "",
            "H\u00e3y nh\u1eadp gi\u00e1 ch\u00ednh x\u00e1c!", "Th\u00eam v\u1eadt ph\u1ea9m",
            "Nh\u1eadp s\u1ed1 l\u01b0\u1ee3ng", "", "", "", "", "",
            "Tr\u1ecb s\u1ed1 kh\u00f4ng \u0111\u00fang, h\u00e3y nh\u1eadp l\u1ea1i!", "", "", "", "", "", "", "", "",
            "", "", "", "", "Gi\u1ea3i t\u00e1n", "", "", "*0 kh\u00f4ng?", "", "", "", "Nam", "N\u1eef", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "Kho\u00e1 an to\u00e0n", "", "Ng\u00e2n l\u01b0\u1ee3ng mua*2", "",
            "B\u1ea1n x\u00e1c nh\u1eadn chi", "", "", "", "Th\u00f4ng tin g\u1eedi qu\u00e1 nhi\u1ec1u, h\u00e3y",
            "s sau g\u1eedi l\u1ea1i!", "", "", "", "", "", "", "", "B\u1ea1n c\u1ea7n \u0111i\u1ec3m ho\u00e1:", "",
            "", "", "", "", "", "", "", "",
            "Sau khi nh\u01b0\u1eddng ng\u00f4i s\u1ebd m\u1ea5t quy\u1ec1n ki\u1ec3m so\u00e1t bang, x\u00e1c nh\u1eadn chuy\u1ec3n ng\u00f4i bang ch\u1ee7 cho*3    ",
            "B\u1ecf nhi\u1ec7m v\u1ee5 n\u00e0y kh\u00f4ng?", "H\u00e3y ch\u1ecdn v\u1eadt ph\u1ea9m th\u01b0\u1edfng",
            "    l\u00e0m \u0111\u1ed9i tr\u01b0\u1edfng m\u1edbi kh\u00f4ng?",
            "    Khai tr\u1eeb kh\u1ecfi \u0111\u1ed9i?", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "M\u1eddi b\u1ea1n v\u00e0o", "X\u00e1c nh\u1eadn nh\u1eadn l\u1eddi, quay l\u1ea1i c\u1ef1 tuy\u1ec7t!",
            "    mu\u1ed1n k\u1ebft minh v\u1edbi b\u1ea3n bang,", "", "", "",
            "V\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng th\u1ec3 \u0111\u1ea5u gi\u00e1 ho\u1eb7c giao d\u1ecbch!", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "Quan s\u00e1t", "\u1ea8n",
            "T\u1ef1 \u0111\u1ed9ng m\u1eddi", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "Net cao t\u1ed1c", "", "", "", "", "", "", "", "", "", "",
            "Phi\u00ean b\u1ea3n kh\u00f4ng \u0111\u00fang, h\u00e3y t\u1ea3i b\u1ea3n m\u1edbi nh\u1ea5t!", "", "", "",
            "", "H\u00e3y nh\u1eadp s\u1ed1 l\u01b0\u1ee3ng",
            "M\u1ee5c ti\u00eau kh\u00f4ng trong b\u1ea3n \u0111\u1ed3 hi\u1ec7n t\u1ea1i!",
            "H\u00e3y nh\u1eadp t\u00e0i kho\u1ea3n m\u1eadt kh\u1ea9u", "H\u00e3y nh\u1eadp t\u00e0i kho\u1ea3n,",
            "H\u00e3y nh\u1eadp m\u1eadt kh\u1ea9u", "",
            "H\u00e3y nh\u1eadp c\u1ea5p ch\u00ednh x\u00e1c t\u1eeb 1-100", "H\u00e3y nh\u1eadp",
            "T\u00e0i kho\u1ea3n kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng",
            "T\u00e0i kho\u1ea3n c\u00f3 k\u00ed t\u1ef1 phi ph\u00e1p",
            "M\u1eadt kh\u1ea9u kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng",
            "M\u1eadt kh\u1ea9u c\u00f3 k\u00ed t\u1ef1 phi ph\u00e1p", "", "", "", "", "", "",
            "T\u00e0i kho\u1ea3n xu", "T\u00e0i kho\u1ea3n kim \u0111i\u1ec1u", "Xu", "Kim \u0111i\u1ec1u", "", "", "",
            "Th\u00fa nu\u00f4i xu\u1ea5t chi\u1ebfn kh\u00f4ng giao d\u1ecbch", "",
            "B\u1ea1n \u0111\u00e3 t\u1eaft ch\u1ee9c n\u0103ng th\u00e1ch \u0111\u1ea5u, c\u1ea7n m\u1edf ngay kh\u00f4ng?",
            "", "", "", "",
            "B\u1ea1n x\u00e1c nh\u1eadn mu\u1ed1n \u0111\u00f3ng tr\u00f2 ch\u01a1i, v\u00e0o trang ch\u1ee7 kh\u00f4ng?",
            "Ch\u1ecdn m\u00e1y ch\u1ee7", "", "", "", "", "", "", "", "B\u1ea1n x\u00e1c nh\u1eadn mu\u1ed1n b\u00e1n",
            "Gi\u00e1 b\u00e1n", "", "", "", "", "", "Ng\u00e2n l\u01b0\u1ee3ng c\u00f3 th\u1ec3 nh\u1eadn:",
            "Ng\u00e2n l\u01b0\u1ee3ng c\u00f3 th\u1ec3 l\u01b0u:",
            "H\u00e3y nh\u1eadp s\u1ed1 ng\u00e2n l\u01b0\u1ee3ng",
            "\u0110\u1ed9i ng\u0169 \u0111\u00e3 \u0111\u1ea7y!", "", "", "Ch\u1eb7n ho\u00e0n to\u00e0n",
            "Hi\u1ec3n th\u1ecb b\u00ean m\u00ecnh", "Hi\u1ec3n th\u1ecb b\u00ean \u0111\u1ecbch",
            "Hi\u1ec3n th\u1ecb to\u00e0n b\u1ed9", "T\u00ean ng\u01b0\u1eddi ch\u1eb7n",
            "Nh\u00e2n v\u1eadt ch\u1eb7n",
            "Sau khi xo\u00e1 nh\u00e2n v\u1eadt, t\u1ea5t c\u1ea3 th\u00f4ng tin kh\u00f4ng th\u1ec3 h\u1ed3i ph\u1ee5c, x\u00e1c nh\u1eadn xo\u00e1 nh\u00e2n v\u1eadt hi\u1ec7n t\u1ea1i kh\u00f4ng?",
            "\u2605Bang ch\u1ee7", "Thi\u1ebft l\u1eadp hi\u1ec3n th\u1ecb", "", "", "", "", "", "", "", "", "", "", "",
            "Gi\u00fap \u0111\u1ee1", "Li\u00ean h\u1ec7 ph\u1ee5c v\u1ee5", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "Trong chi\u1ebfn \u0111\u1ea5u \u0111\u1ec1u c\u00f3 th\u1ec3 d\u00f9ng", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "Hi\u1ec3n th\u1ecb", "",
            "Ng\u00e2n l\u01b0\u1ee3ng kh\u00f4ng \u0111\u1ee7!", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "T\u1ec7",
            "Cho v\u00e0o v\u1eadt ph\u1ea9m mu\u1ed1n b\u00e1n!", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "Trang b\u1ecb n\u00e3y \u0111\u00e3 l\u00e0 c\u1ef1c ph\u1ea9m", "", "", "", "",
            "", "", "C\u1ea5p th\u00fa nu\u00f4i \u00edt nh\u1ea5t c\u1ea7n 20!", "",
            "Th\u00fa nu\u00f4i n\u00e0y \u0111\u00e3 cho v\u00e0o b\u1ea3ng ch\u00ednh",
            "Th\u00fa nu\u00f4i n\u00e0y trong tr\u1ea1ng th\u00e1i xu\u1ea5t chi\u1ebfn, c\u00f3 x\u00e1c nh\u1eadn",
            "", "", "",
            "Ch\u1ecdn lo\u1ea1i m\u1ee5c ti\u00eau kh\u00f4ng \u0111\u00fang, h\u00e3y ch\u1ecdn l\u1ea1i m\u1ee5c ti\u00eau",
            "Ch\u1ea1y tr\u1ed1n th\u00e0nh c\u00f4ng!", "Ch\u1ea1y tr\u1ed1n th\u1ea5t b\u1ea1i!", "", "",
            "Th\u00fa nu\u00f4i c\u1ea5p \u0111\u1ed9 cao h\u01a1n 5 c\u1ea5p kh\u00f4ng th\u1ec3 xu\u1ea5t chi\u1ebfn!",
            "", "", "", "", "", "", "", "", "", "K\u00ed t\u1ef1 phi ph\u00e1p, h\u00e3y nh\u1eadp l\u1ea1i",
            "\u0110\u1ed1i ph\u01b0\u01a1ng t\u1ed5 \u0111\u1ed9i, x\u00e1c nh\u1eadn mu\u1ed1n m\u1eddi th\u00e1ch \u0111\u1ea5u kh\u00f4ng?",
            "", "", "", "", "",
            "\u0110\u1ed1i ph\u01b0\u01a1ng t\u1ed5 \u0111\u1ed9i, x\u00e1c nh\u1eadn mu\u1ed1n PK kh\u00f4ng?",
            "B\u1ea1n ", " th\u0103ng c\u1ea5p \u0111\u1ebfn ", "", "", "", "", "", "", "", "", "", "", "",
            "T\u00e0i kho\u1ea3n ho\u1eb7c m\u1eadt kh\u1ea9u nh\u1eadp sai.", "", "", "", "",
            "\u0110\u0103ng k\u00ed t\u00e0i kho\u1ea3n", "\u0110\u1ed5i m\u1eadt kh\u1ea9u",
            "V\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng th\u1ec3 v\u1ee9t.", "",
            "*0 l\u00e0 v\u1eadt ph\u1ea9m qu\u00fd, c\u00f3 mu\u1ed1n cho v\u00e0o b\u1ea3ng giao d\u1ecbch kh\u00f4ng?",
            "",
            "T\u1ef1 \u0111\u1ed9ng \u0111i theo kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng t\u1ef1 \u0111\u1ed9ng t\u00ecm \u0111\u01b0\u1eddng!",
            "V\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng th\u1ec3 t\u1eb7ng!",
            "*0 l\u00e0 v\u1eadt ph\u1ea9m qu\u00fd, x\u00e1c nh\u1eadn mu\u1ed1n t\u1eb7ng kh\u00f4ng?", "", "",
            "B\u1ea3n \u0111\u1ed3 n\u00e0y kh\u00f4ng th\u1ec3 thao t\u00e1c \u0111\u1ed9i ng\u0169!", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "M\u1ee5c ti\u00eau kh\u00f4ng t\u1ed3n t\u1ea1i!", "", "", "", "", "", "", "", "", "", "", "", "",
            "\u0110\u00e3 th\u00eam kho\u00e1", "\u0110\u00e3 kho\u00e1",
            "M\u1eadt kh\u1ea9u kh\u00f4ng ch\u00ednh x\u00e1c, h\u00e3y nh\u1eadp l\u1ea1i", "", "", "" };
        // Index 7 differs in shape from the first seven entries: it has no brackets and ends in a
        // colon.
        GameStrings.channelTags = new String[] { "[Th\u1ebf]", "[Ri\u00eang]", "[\u0110\u1ed9i]", "[Bang]", "[Khu]", "[Minh]", "[Doanh]", "H\u1ec7 th\u1ed1ng:" };
        // Same length as themePalettes: seven.
        GameStrings.colorNames = new String[] { "\u0110en", "V\u00e0ng \u0111\u1ea5t", "\u0110\u1ecf", "Ph\u1ea5n h\u1ed3ng", "\u0110\u1ecf th\u1ea9m", "Xanh c\u1ecf", "Lam s\u1eabm" };
        // Assigned through the class name like most fields here. The final fields below are
        // assigned unqualified, as Java requires for a blank final in a static initializer.
        GameStrings.defaultLevel = 3;
        // Entry i starts with digit i. Keys 2 to 9 then list their letters as upper and lower case
        // pairs. For example, keypadLetters[7] is "7PpQqRrSs": nine characters, the digit then
        // four pairs, while keys 0 and 1 hold only their digit.
        keypadLetters = new String[] { "0", "1", "2AaBbCc", "3DdEeFf", "4GgHhIi", "5JjKkLl", "6MmNnOo", "7PpQqRrSs", "8TtUuVv", "9WwXxYyZz" };
        // Thirty-six characters, all lower case. The letters take indexes 0 to 25 and the digits
        // 26 to 35, so digit d sits at 26 + d; for example, '9' is at index 35.
        GameStrings.alphabetChars = "abcdefghijklmnopqrstuvwxyz0123456789";
        // Index 0 holds 16777215, the largest 24-bit value, and index 8 holds the same 15615 used
        // in colorPair.
        colorPalette = new int[] { 16777215, 6776679, 16711680, 65280, 65535, 16740616, 16776960, 16711935, 15615, 16580532, 11053224 };
        // The second element repeats colorPalette[8].
        colorPair = new int[] { 0, 15615 };
        // Forty-six values. The run 49 to 57 appears twice in a row, so one value can sit at two
        // indexes, and a search by value returns the earlier one.
        keyCodeMap = new byte[] { -7, -6, -3, -4, -1, -2, -5, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, -8 };
        // The longest names, such as the SystemSet and FengBaoID ones, run to 18 characters. That
        // is within the 32-character limit MIDP places on RecordStore names, should they be used
        // that way.
        GameStrings.loginRecordName = "PET_OL_Login_A";
        GameStrings.loginSRecordName = "PET_OL_LoginS_A";
        GameStrings.registerRecordName = "PET_OL_Register_A";
        GameStrings.systemSetRecordName = "PET_OL_SystemSet_A";
        GameStrings.netSetRecordName = "PET_OL_NetSet_A";
        GameStrings.fengBaoRecordName = "PET_OL_FengBaoID_A";
        GameStrings.autoAddRecordName = "PET_OL_AutoAdd_A";
        // The one name that follows neither the shared prefix nor the _A suffix.
        GameStrings.recordStoreName = "Png_RecordS";
        // Ends in _A like the prefixed names, but uses a different prefix.
        GameStrings.skillDataRecordName = "BAT_SK_DATA_A";
        // Each row has exactly four entries. Row 0 is the one copied into the color fields below.
        themePalettes = new int[][] { { 6316128, 1315860, 16775065, 15640632 }, { 14793612, 12886645, 16704453, 6176528 }, { 16555652, 16210758, 16766405, 16739930 }, { 16732300, 16724580, 16766405, 12714543 }, { 10000536, 6227253, 16752856, 10420833 }, { 3750201, 8969001, 10616576, 5282304 }, { 2244447, 6461692, 13424378, 1987253 } };
        // 602421 appears in neither themePalettes nor colorPalette, so the accent starts outside
        // both tables.
        GameStrings.accentColor = 602421;
        // This value, together with the next two, equals themePalettes[0][1], [0][2] and [0][3].
        GameStrings.backgroundColor = 1315860;
        GameStrings.textColor = 16775065;
        GameStrings.borderColor = 15640632;
        // selectedIndex and scrollOffset both start at zero.
        GameStrings.selectedIndex = 0;
        GameStrings.scrollOffset = 0;
        // Starts at 100 and can be changed at run time.
        GameStrings.maxValue = 100;
        // This requests the system face, plain style, small size. The device may
        // substitute the closest font it has, so the height is read back rather than assumed.
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Must run after baseFont is assigned. Reading the still-unassigned field through the
        // class name would yield null and throw, aborting class initialization.
        fontHeight = GameStrings.baseFont.getHeight();
        // Takes the same getHeight() result as fontHeight, but unlike it can be reassigned later.
        GameStrings.lineHeight = GameStrings.baseFont.getHeight();
        // A starting width of 80, changeable at run time.
        GameStrings.panelWidth = 80;
        // A starting height of 200, also changeable.
        GameStrings.panelHeight = 200;
        // Both flags start false. Only running is volatile.
        GameStrings.running = false;
        GameStrings.enabled = false;
        // Starts at 100. glyphHeight is the only field left at its default.
        GameStrings.frameDelay = 100;
    }
}
