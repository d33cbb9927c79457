/*
 * Turns marked-up text into a list of records, wraps that list into lines for a pixel width, then
 * draws it and maps taps onto it, while one selection shared by all instances is kept in static
 * fields. parseText consumes "#(a,bX)" tokens and "*" commands from the front of the text, and
 * layoutLines with layoutText rebuilds the list with mode 5 break records wherever the width runs
 * out. paint, handlePointer and findIndex each walk the wrapped list the same way, advancing x per
 * item and y per break. paint also records the selected item it passes. Selection indices come
 * from static counters, so a tracked parse first calls prescan to reserve a range just below
 * baseIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PageLayout {
    // Cell width for icons
    private static int cellWidth = 16;

    // ***************************************************************************
    // ** fields
    // ***************************************************************************

    // highlighting
    boolean highlighted = false;
    /**
     * paint sets highlightState to 2 on meeting the selected icon and lowers it at each mode 2
     * record, so the box highlight covers the following items until two such records pass;
     * highlighted flips only on choice records, so it carries over the items in between.
     */
    byte highlightState = 0;

    //parsed content items
    private Vector items;
    /**
     * Static build buffer for layoutLines: parseText replaces it, layoutLines hands it over to
     * items and sets it to null, so layouts have to be built one at a time.
     */
    private static Vector pendingItems;
    private int width;
    /**
     * One lineHeight per break record; layoutLines always ends with a break, so a one-line block
     * is lineHeight tall.
     */
    private int totalHeight;
    /**
     * Pixels already used on the line being built; it only has meaning while layoutLines and
     * layoutText run.
     */
    private int lineUsed;
    private static Font font;

    public static final int lineHeight;
    private static final int charWidth;

    // ***************************************************************************
    // ** static fields
    // ***************************************************************************

    // current selection
    public static int selectedIndex = 0;
    /**
     * Lowest index selectIndex accepts; prescan lowers it so each tracked parse gets indices below
     * those handed out earlier.
     */
    public static int baseIndex = 0;
    /**
     * Counts the indices given to untracked tokens and is also the exclusive upper bound in
     * selectIndex.
     */
    private static int itemCount = 0;
    private static int selectedY = 0;

    // unique IDs and selection
    private static int tokenBase = 0;
    /**
     * Next choice value for untracked parses; paint overwrites it with the value of the selected
     * choice, so getTokenIndex then yields that value minus tokenBase.
     */
    private static long tokenCounter = 0;
    private static String selectedText = "";
    /**
     * 0 for a choice, otherwise the mapKind result for the selected icon's mode.
     */
    private static int selectedAction;

    // ***************************************************************************
    // ** property accessors
    // ***************************************************************************

    public int getWidth() { return width; }

    // ***************************************************************************
    // ** constructor
    // ***************************************************************************

    static {
        // Read once at class load, so every instance measures and draws with this one font;
        // lineHeight adds 2 pixels of spacing below the baseline.
        font = GameStrings.baseFont;
        charWidth = font.stringWidth("A");
        lineHeight = font.getBaselinePosition() + 2;
    }

    /**
     * pendingItems is static, so it is created here only when no earlier instance left one behind.
     */
    public PageLayout() {
        items = new Vector(1);
        if (pendingItems == null)
            pendingItems = new Vector(1);
    }

    public static PageLayout parse(String text, int width, boolean format, boolean tracked) {
        PageLayout layout = new PageLayout();
        layout.parseText(text, width, format, tracked);
        return layout;
    }

    /**
     * Clears the counters and selection position, but leaves selectedText, selectedY and
     * selectedAction as they were.
     */
    public static void reset() {
        selectedIndex = 0;
        baseIndex = 0;
        itemCount = 0;
        tokenCounter = 0;
        tokenBase = 0;
    }

    // ***************************************************************************
    // ** Selection / query operations
    // ***************************************************************************

    public static int selectIndex(int i) {
        // With baseIndex 7 and itemCount 12, values 7 through 11 change the selection and 12 is
        // ignored; the return value is itemCount either way.
        if (i >= baseIndex && i < itemCount)
            selectedIndex = i;
        return itemCount;
    }

    public static int getSelectedIndex() { return selectedIndex; }
    public static String getSelectedText() { return selectedText; }
    public static int getSelectedY() { return selectedY; }
    public static void clearSelectedY() { selectedY = 0; }
    public static int getTokenIndex() { return (int)tokenCounter - tokenBase; }
    public static int getSelectedAction() { return selectedAction; }

    /**
     * Any parse failure, including empty or null input, gives false; a signed value such as -5
     * passes.
     */
    public static boolean isLongNumber(String s) {
        try { Long.parseLong(s); return true; } catch (Exception e) { return false; }
    }

    public static boolean isIntNumber(String s) {
        try { Integer.parseInt(s); return true; } catch (Exception e) { return false; }
    }

    // ***************************************************************************
    // ** Parsing
    // ***************************************************************************

    public void parseText(String text, int width, boolean format, boolean tracked) {
        // Per-call counters: trackedIndex numbers selectable tokens and choiceIndex numbers
        // choices, each added to a base lowered by prescan.
        int trackedIndex = 0;
        int choiceIndex = 0;

        // prescan has to run before any index is handed out, because the tracked indices below are
        // offsets from the baseIndex and tokenBase it lowers.
        if (tracked)
            prescan(text, format);

        this.width = width;
        pendingItems = new Vector(1);
        items.removeAllElements();

        int starPos, specialPos;
        int openParen, closeParen, commaPos;
        int plusPos;

        while (true) {
            // Each pass handles whichever of "*" or "#(" comes first, first emitting the text
            // before it as a plain record, then cutting the consumed part off the front of text.
            starPos = text.indexOf("*");
            specialPos = text.indexOf("#(");

            if (starPos != -1 || specialPos != -1) {
                if ((starPos > specialPos || starPos == -1) && specialPos != -1) {

                    // #(value,value<code>)
                    if (specialPos > 0) {
                        items.addElement(new Record(text.substring(0, specialPos), 0, "", 0, 0, (byte)0));
                        text = text.substring(specialPos, text.length());
                    }
                    openParen = text.indexOf("#(");
                    closeParen = text.indexOf(")");
                    commaPos = text.indexOf(",");

                    // indexOf finds the first ')' and ',' in the rest of the text; the token is
                    // accepted only when at least one character sits between "#(" and the comma,
                    // and at least two (digits plus the code character) between the comma and ')'.
                    if (commaPos > (openParen+2) && closeParen > (commaPos+2)) {
                        if (isLongNumber(text.substring(openParen+2, commaPos))) {
                            if (isLongNumber(text.substring(commaPos+1, closeParen-1))) {
                                // For "#(12,34j)", the first number is 12, the second is 34 (the
                                // digits before the last character) and the code is 'j', giving
                                // type 8.
                                char specialCode = text.charAt(closeParen-1);
                                long value1 = Long.parseLong(text.substring(openParen+2, commaPos));
                                long value2 = Long.parseLong(text.substring(commaPos+1, closeParen-1));

                                int type = 0;
                                int count = 1;
                                // 'r' gives 12 and 'j' gives 8; 'p' gives 9, with value1 reduced
                                // mod 23 and value2 replaced by a fixed constant; 'A' to 'Z' give
                                // type 10 repeated, 'C' making three records; any other character
                                // keeps type 0.
                                if (specialCode == 'r') { type = 12; }
                                else if (specialCode == 'j') { type = 8; }
                                else if (specialCode == 'p') { type = 9; value1 = value1 % 23; value2 = 4491616L; }
                                else if ('A' <= specialCode && specialCode <= 'Z') {
                                    count = specialCode - 'A' + 1;
                                    type = 10;
                                }

                                int index = 0;
                                int select = 0;
                                // Only icon types get an index and select flag 2, and only when
                                // format is set; a tracked parse with baseIndex lowered to 7
                                // numbers its tokens 8, 9 and so on.
                                if (format && type != 9 && type != 10) {
                                    select = 2;
                                    if (tracked) index = ++trackedIndex + baseIndex;
                                    else index = ++itemCount;
                                }
                                // All repeated copies share the same index and values.
                                for (int i = 0; i < count; ++i)
                                    items.addElement(new Record((byte)type, index, value1, (int)value2, (byte)select));

                                text = text.substring(closeParen+1, text.length());
                                continue;
                            }
                        }
                    }

                    // not a valid #() token - output its first character
                    items.addElement(new Record(text.substring(openParen, openParen+1), 0, "", 0, 0, (byte)0));
                    text = text.substring(1, text.length());
                    continue;
                } else if ((starPos < specialPos || specialPos == -1) && starPos != -1) {
                    int command = 0;

                    // output preceding text
                    if (starPos > 0) {
                        items.addElement(new Record(text.substring(0, starPos), 0, "", 0, 0, (byte)0));
                        text = text.substring(starPos, text.length());
                    }
                    starPos = text.indexOf("*");

                    // A lone '*' at the very end stops the loop and is dropped; any text before it
                    // was already emitted.
                    if (starPos+1 >= text.length())
                        break;

                    closeParen = text.indexOf(")");
                    command = text.charAt(starPos+1);

                    // Taken only when the first '(' comes before the first ')', so the ')' found
                    // belongs to this choice.
                    if (command == '(' && text.indexOf("(") < closeParen) {
                        // *(...)
                        int index = 0;

                        // The formatted form is "*(title)action|body+": for "*(Yes)3|go+" the
                        // title is "Yes", action 3 and body "go", and parsing resumes after the
                        // '+'. The ')', '|' and '+' must appear in this order with digits for the
                        // action, or the substring or parse call throws.
                        if (format) {
                            int choiceValue;
                            if (tracked) {
                                index = ++trackedIndex + baseIndex;
                                choiceValue = tokenBase+choiceIndex++;
                            } else {
                                index = ++itemCount;
                                // Untracked choices draw their value from tokenCounter, so values
                                // keep rising across parses until reset.
                                choiceValue = (int)tokenCounter++;
                            }

                            int barPos = text.indexOf("|");
                            plusPos = text.indexOf("+");
                            int action = Integer.parseInt(text.substring(closeParen+1, barPos));
                            items.addElement(new Record(text.substring(starPos+2, closeParen),
                                                        action, text.substring(barPos+1, plusPos),
                                                        index, choiceValue, (byte)4));
                            text = text.substring(plusPos+1, text.length());
                        } else {
                            // Without format only the title is kept as plain text and whatever
                            // follows ')' is scanned as ordinary text.
                            items.addElement(new Record(text.substring(starPos+2, closeParen), 0, "", index, 0, (byte)0));
                            text = text.substring(closeParen+1, text.length());
                        }
                        continue;
                    } else if (command == 'a' || command == 'b') {
                        // "*a" gives a record carrying 10 and "*b" one carrying 11; cutting two
                        // characters is right because the star now sits at index 0.
                        items.addElement(new Record((byte)2, 0, (byte)(10+command-'a'), 0, (byte)0));
                        text = text.substring(2, text.length());
                        continue;
                    } else if (Character.isDigit((char)command)) {
                        // A starred digit gives a record carrying that digit, 0 to 9.
                        items.addElement(new Record((byte)2, 0, Byte.parseByte(text.substring(starPos+1, starPos+2)), 0, (byte)0));
                        text = text.substring(2, text.length());
                        continue;
                    } else {
                        // Any other starred character is kept literally as two characters of text.
                        items.addElement(new Record(text.substring(starPos, starPos+2), 0, "", 0, 0, (byte)0));
                        text = text.substring(2, text.length());
                        continue;
                    }
                }
            } else {
                // append final text
                if (text.length() > 0)
                    items.addElement(new Record(text.substring(0, text.length()), 0, "", 0, 0, (byte)0));
                break;
            }
        }

        // Layout runs on every parse, so after parseText items always holds the wrapped list.
        layoutLines();
    }

    // count tokens for indexing, without full parse
    private void prescan(String text, boolean selectable) {
        // Must mirror parseText's acceptance rules so that tokenIdx equals the number of indices
        // the tracked parse will hand out. 'p' and upper-case tokens and plain text are not counted.
        int tokenIdx = 0;   // all selectable tokens
        int selectIdx = 0;  // *(...) tokens
        int starPos, brackPos;
        int openParen, closeParen, commaPos, plusPos;

        // Walks the text exactly as parseText does but only advances and counts, so that the bases
        // it lowers match the indices the tracked parse will assign.
        while (true) {
            starPos = text.indexOf("*");
            brackPos = text.indexOf("#(");

            if (starPos == -1 && brackPos == -1)
                break;

            if ((starPos > brackPos || starPos == -1) && brackPos != -1) {
                // #(value,value<code>)
                if (brackPos > 0)
                    text = text.substring(brackPos, text.length());

                openParen = text.indexOf("#(");
                closeParen = text.indexOf(")");
                commaPos = text.indexOf(",");

                if (commaPos > (openParen+2) && closeParen > (commaPos+2)) {
                    if (isLongNumber(text.substring(openParen+2, commaPos))) {
                        if (isLongNumber(text.substring(commaPos+1, closeParen-1))) {
                            if (selectable && text.charAt(closeParen-1) != 'p' && (text.charAt(closeParen-1) < 'A' || text.charAt(closeParen-1) > 'Z'))
                                tokenIdx++;
                            text = text.substring(closeParen+1, text.length());
                            continue;
                        }
                    }
                }

                text = text.substring(1, text.length());
                continue;
            } else if ((starPos < brackPos || brackPos == -1) && starPos != -1) {
                // skip any preceding text
                if (starPos > 0)
                    text = text.substring(starPos, text.length());

                starPos = text.indexOf("*");
                int command;

                if (starPos+1 >= text.length())
                    break;

                closeParen = text.indexOf(")");
                command = text.charAt(starPos+1);

                if (command == '(' && text.indexOf("(") < closeParen) {
                    // *(...)
                    if (selectable) {
                        tokenIdx++;
                        selectIdx++;
                        plusPos = text.indexOf("+");
                        // Resumes after the '+', as parseText does, or after ')' when there is no
                        // '+'.
                        text = text.substring((plusPos == -1 ? closeParen : plusPos)+1, text.length());
                    } else {
                        text = text.substring(closeParen+1, text.length());
                    }
                    continue;
                } else {
                    // Other star commands, the digit and letter forms included, are skipped two
                    // characters at a time, as parseText skips them.
                    text = text.substring(2, text.length());
                    continue;
                }
            }
        }

        // Lowers the bases by the token count, so the tracked parse's ++trackedIndex+baseIndex
        // lands on the range just below the old base.
        baseIndex -= tokenIdx;
        // With baseIndex 10 and three counted tokens the base drops to 7 and the parse hands out
        // 8, 9 and 10; with tokenBase 5 and two choices the choices get values 3 and 4.
        tokenBase -= selectIdx;
    }

    // ***************************************************************************
    // ** Layout / measurement
    // ***************************************************************************

    public int getTotalHeight() { return totalHeight; }

    /**
     * Measures only the first line, since it returns at the first break record: text adds its
     * string width, icons add cellWidth, portraits add size/100%100 (size 4832 adds 48), and other
     * modes add nothing.
     */
    public int getContentWidth() {
        int w = 0;
        for (int i = 0; i < items.size(); ++i) {
            Record item = (Record)items.elementAt(i);
            switch (item.mode) {
                case 1:
                    w += font.stringWidth(item.title);
                    break;
                case 5:
                    return w;
                case 0:
                case 8:
                case 12:
                    w += cellWidth;
                    break;
                case 9:
                case 10:
                    w += item.size/100%100;
                    break;
            }
        }
        return w;
    }

    // ***************************************************************************
    // ** Index / pointer handling
    // ***************************************************************************

    public int findIndex(int indexType, int targetIdx) {
        int count = 0;
        Record item = null;
        int itemCount = items.size();

        // indexType 1 returns code-1 of the first choice; indexType -1 counts choices and icons in
        // list order and returns code-1 of the one at position targetIdx, so with icon, choice,
        // icon a targetIdx of 2 gives the second icon.
        for (int i = 0; i < itemCount; ++i) {
            item = (Record)items.elementAt(i);
            switch (item.mode) {
                case 1:
                    // Mode here is 1, so this returns only when indexType is 1 and the text is a
                    // choice (type bit 4).
                    if (item.mode == indexType && (item.type & 4) != 0)
                        return item.code-1;
                    // The -1 walk takes choices in turn with the icons.
                    if (indexType == -1 && (item.type & 4) != 0 && count++ == targetIdx)
                        return item.code-1;
                    break;
                case 0:
                case 8:
                case 12:
                    // An icon counts toward targetIdx even when it lacks select bit 2, so landing
                    // on such an icon returns nothing for that position.
                    if ((indexType == -1) && (count == targetIdx) && (item.type & 2) != 0)
                        return item.code-1;
                    ++count;
                    break;
            }
        }

        // -888 means the walk counted items but none matched targetIdx; -999 means nothing was
        // counted, and any indexType other than -1 that finds no choice also gets -999.
        if (indexType == -1) {
            if (count != 0) return -888;
            return -999;
        }
        return -999;
    }

    /**
     * Hit-tests one block drawn at x, y; pointerX equal to noKey and pointerY equal to unsetKey
     * mean no pointer. It returns the block's bottom when the pointer lies below it, -999 after a
     * hit or when the selected icon is found without a pointer, -888 when the selected choice is
     * found without one, and otherwise the y reached after the last break.
     */
    public int handlePointer(int x, int y, int pointerX, int pointerY) {
        Record item = null;
        int lineStartX = x;

        // A pointer below this block returns its bottom, so the caller can test the next block
        // from there.
        if (pointerY != GameScreen.unsetKey && y+totalHeight < pointerY) {
            return y + totalHeight;
        }

        for (int i = 0; i < items.size(); ++i) {
            item = (Record)items.elementAt(i);
            switch (item.mode) {
                case 1: {
                    int w = font.stringWidth(item.title);
                    x += w;

                    if (item.code-1 == selectedIndex && (item.type & 4) != 0) {
                        selectedY = y;
                        selectedAction = 0;
                        if (pointerX == GameScreen.noKey && pointerY == GameScreen.unsetKey)
                            return -888;
                        break;
                    }

                    // The tap falls within the text just advanced past: x-w to x across and one
                    // line height down from y.
                    if (pointerX != GameScreen.noKey && pointerX >= (x-w) && pointerX <= x && pointerY >= y && pointerY <= y+lineHeight) {
                        int lineY = y;
                        boolean pastMarker = false;
                        // walk back past the colour marker to the choice it belongs to
                        for (int j = i; j > 0; --j) {
                            Record prev = (Record)items.elementAt(j-1);
                            // Before a mode 2 record is passed, each break moves lineY up a line;
                            // after it, a mode 0 record is selected and returned, a break moves up
                            // again, and anything else ends the walk by setting j to 0, after
                            // which the outer loop goes on.
                            if (!pastMarker) {
                                if (prev.mode == 5)
                                    lineY -= lineHeight;
                                else if (prev.mode == 2)
                                    pastMarker = true;
                            } else {
                                switch (prev.mode) {
                                    case 0:
                                        selectIndex(prev.code-1);
                                        selectedText = Integer.toString(prev.size);
                                        selectedY = lineY;
                                        selectedAction = mapKind(prev.mode);
                                        return -999;
                                    case 5:
                                        lineY -= lineHeight;
                                        break;
                                    default:
                                        j = 0;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 5:
                    y += lineHeight;
                    x = lineStartX;
                    break;
                case 0:
                case 8:
                case 12:
                    x += cellWidth;
                    // A tap within the icon cell just advanced past selects it at once, with its
                    // size as the selected text.
                    if (pointerX != GameScreen.noKey && pointerX >= (x-cellWidth) && pointerX <= x && pointerY >= y && pointerY <= y+lineHeight) {
                        selectIndex(item.code-1);
                        selectedText = Integer.toString(item.size);
                        selectedY = y;
                        selectedAction = mapKind(item.mode);
                        return -999;
                    }
                    // Without a pointer, reaching the selected icon records its position and
                    // returns -999.
                    if ((item.code-1) == selectedIndex && (item.type & 2) != 0) {
                        selectedY = y;
                        selectedAction = mapKind(item.mode);
                        if (pointerX == GameScreen.noKey && pointerY == GameScreen.unsetKey)
                            return -999;
                    }
                    break;
                case 9:
                case 10:
                    // Portraits advance x but are never hit-tested.
                    x += item.size/100%100;
                    break;
            }
        }

        if (pointerY != GameScreen.unsetKey) {
            // The pointer reached here at or above the y after the last break; item is the last
            // record walked, so this needs a non-empty list.
            if (pointerY <= y && item != null) {
                // The tap missed every item, so the block's first choice is selected; a block
                // without one keeps the selection.
                for (int i = items.size()-1; i >= 0; --i)
                    if ((((Record)items.elementAt(i)).type & 4) != 0) item = (Record)items.elementAt(i);
                // The reverse loop leaves item on the lowest-indexed choice; without a choice,
                // item stays the last walked record and only the position and action are set.
                if ((item.type & 4) != 0) {
                    selectIndex(item.code-1);
                    selectedText = item.body;
                }
                selectedY = y;
                selectedAction = 0;
                return -999;
            }
        }

        return y;
    }

    // ***************************************************************************
    // ** Scroll / row operations
    // ***************************************************************************

    public int countLines() {
        int lines = 0;
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            if (((Record)items.elementAt(i)).mode == 5)
                lines++;
        }
        return lines;
    }

    /**
     * lineCount starts at -1 so the trailing break that layout always adds is not counted as a
     * row; with rows 2 and breaks B1 to B4 the loop stops at B2, removes everything up to and
     * including it, and leaves the lines ending at B3 and B4. With fewer lines nothing is removed.
     */
    public void keepLastLines(int rows) {
        int lineCount = -1;
        totalHeight = countLines() * lineHeight;
        for (int i = items.size()-1; i >= 0; --i) {
            Record item = (Record)items.elementAt(i);
            if (item.mode == 5) {
                ++lineCount;
                if (lineCount >= rows) {
                    totalHeight = rows * lineHeight;
                    for (int j = i; j >= 0; --j)
                        items.removeElementAt(0);
                    break;
                }
            }
        }
    }

    // ***************************************************************************
    // ** Layout helpers (private)
    // ***************************************************************************

    private void layoutLines() {
        lineUsed = 0;
        totalHeight = 0;
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            Record item = (Record)items.elementAt(i);
            switch (item.mode) {
                case 0:
                case 8:
                case 9:
                case 10:
                case 12:
                    int w = cellWidth;
                    // Portrait width comes from size/100%100, so size 4832 is 48 pixels wide.
                    if (item.mode == 9 || item.mode == 10)
                        w = item.size/100%100;
                    // An item that does not fit the rest of the line starts a new one; an item
                    // wider than the whole width is still placed, alone, after the break.
                    if ((width-lineUsed) < w) {
                        pendingItems.addElement(new Record((byte)5, 0, 0L, 0, (byte)0));
                        totalHeight += lineHeight;
                        lineUsed = 0;
                    }
                    lineUsed += w;
                    pendingItems.addElement(item);
                    break;
                case 1:
                    // Text is split by layoutText, which shares lineUsed and totalHeight and
                    // appends straight into pendingItems.
                    layoutText(item.title, width-lineUsed, font, item.size, item.body, item.code, (int)item.value, item.type);
                    break;
                default:
                    // Other records, such as palette markers and alignment records, take no width
                    // and keep their place in the list.
                    pendingItems.addElement(item);
                    break;
            }
        }
        // Counting the last line and appending its break keeps totalHeight equal to countLines
        // times lineHeight, with at least one line even for empty text.
        totalHeight += lineHeight;
        pendingItems.addElement(new Record((byte)5, 0, 0L, 0, (byte)0));
        items = pendingItems;
        pendingItems = null;
    }

    /**
     * Appends text whole when it fits on the current line; otherwise it finds the first prefix
     * reaching the space left, breaks there (or at an earlier space), and recurses on the
     * remainder with the full width.
     */
    private void layoutText(String text, int remaining, Font f, int size, String body, int code, int value, byte type) {
        if (text == null) return;
        if (lineUsed + f.stringWidth(text) <= width) {
            lineUsed += f.stringWidth(text);
            pendingItems.addElement(new Record(text, 0, body, code, value, type));
            return;
        }
        for (int i = 0; i < text.length(); ++i) {
            // The test uses >=, so a prefix that exactly fills the remaining space also ends the
            // line.
            if (f.substringWidth(text, 0, i+1) >= remaining) {
                if (i == 0) {
                    pendingItems.addElement(new Record((byte)5, 0, 0L, 0, (byte)0));
                    totalHeight += lineHeight;
                    lineUsed = 0;
                    // The text keeps its code and type; only continuations below lose them, so a
                    // wrapped choice is selected by its first fragment.
                    layoutText(text, width, f, size, body, code, value, type);
                    return;
                }
                // Breaks after the last space that fits, when there is one.
                if (text.lastIndexOf(' ', i - 1) > 0)
                    i = text.lastIndexOf(' ', i - 1) + 1;
                // For "hello world" where "hello wor" reaches the space left, i is 8, the last
                // space is at 5, so "hello " stays on this line and "world" starts the next; a
                // space at index 0 is not used as a break point.
                pendingItems.addElement(new Record(text.substring(0, i), 0, body, code, value, type));
                pendingItems.addElement(new Record((byte)5, 0, 0L, 0, (byte)0));
                totalHeight += lineHeight;
                lineUsed = 0;
                if (i < text.length())
                    layoutText(text.substring(i, text.length()), width, f, size, body, 0, value, (byte)0);
                return;
            }
        }
    }

    // ***************************************************************************
    // ** Rendering
    // ***************************************************************************

    private void drawHighlight(Graphics g, boolean highlightable, int x, int y, int w, int startX) {
        // A highlighted choice starting at the line's left edge gets a bar across the whole width;
        // otherwise, while highlightState is above 0, items with a width get a box one pixel wider
        // on each side, so portraits, passed 0, are never boxed.
        g.setColor(0xffa646);
        if (highlighted && highlightable && x == startX)
            g.fillRect(x-1, y-1, width, lineHeight);
        else if (highlightState > 0 && highlightable && w > 0)
            g.fillRect(x-1, y-1, w+2, lineHeight+3);
    }

    /**
     * Maps icon modes to action kinds: mode 0 gives 1, 8 gives 2 and 12 gives 3, and anything else
     * gives 0.
     */
    private byte mapKind(int mode) {
        switch (mode) {
            case 0:  return (byte)1;
            case 8:  return (byte)2;
            case 12: return (byte)3;
            default: return (byte)0;
        }
    }
    private int lookupColor(int base, int opacity) {
        return GraphicsUtil.blendColor(GameStrings.accentColor, base, opacity, 2);
    }

    /**
     * Draws the block with its top at baseY and returns the y reached, which the caller can use as
     * the next block's top; a block wholly above boxTop returns its bottom without drawing.
     */
    public int paint(Graphics g, int x, int baseY, int width, int transform, boolean focused, int opacity, int boxTop) {
        int bottom = baseY + totalHeight;
        // The last argument is the top of the visible box (the callers pass it), so a block
        // ending above it returns early without drawing.
        if (bottom < 0 || bottom < boxTop)
            return bottom;

        int y = baseY;
        int startX = x;
        long align = 0;

        // Text starts in the first palette colour until a mode 2 record switches it.
        g.setColor(lookupColor(GameStrings.colorPalette[0], opacity));

        int count = items.size();
        for (int i = 0; i < count; ++i) {
            Record item = (Record)items.elementAt(i);
            int w;
            switch (item.mode) {
                case 1: {
                    w = font.stringWidth(item.title);
                    int prevX = x;
                    // Alignment 2 centres the text: with width 100 and w 40, x becomes startX +
                    // 30, since the shift applies after the subtraction.
                    if (align == 2) {
                        x = startX + (width-w >> 1);
                    }
                    int origColor = g.getColor();

                    if ((item.type & 4) != 0) {
                        // Painting also updates the selection: meeting the selected choice stores
                        // its body, its value into tokenCounter and its y, which later getters and
                        // getTokenIndex read.
                        if (item.code-1 == selectedIndex) {
                            highlighted = true;
                            selectedText = item.body;
                            tokenCounter = item.value;
                            selectedY = y;
                            selectedAction = 0;
                        } else {
                            highlighted = false;
                        }
                    }
                    drawHighlight(g, focused, x, y, w, startX);
                    GraphicsUtil.drawShadowText(g, item.title, x-1, y-1, lookupColor(origColor, opacity), 0);
                    g.setColor(origColor);
                    // x resumes from where it stood before centring, so the items after it still
                    // follow the uncentred flow.
                    x = prevX + font.stringWidth(item.title);
                    break;
                }
                case 5:
                    y += lineHeight;
                    x = startX;
                    // Drawing stops at the first break below the screen height.
                    if (y > GameScreen.screenHeight) return y;
                    break;
                case 0:
                case 8:
                case 12:
                    // A selectable icon that matches selectedIndex starts the two-marker box
                    // highlight and stores its size as the selected text.
                    if ((item.type & 2) != 0 && (item.code-1) == selectedIndex) {
                        highlightState = 2;
                        selectedText = Integer.toString(item.size);
                        selectedY = y;
                        selectedAction = mapKind(item.mode);
                    }
                    drawHighlight(g, focused, x, y, cellWidth, startX);
                    drawIcon(g, item, x, y, transform);
                    int saved = g.getColor();
                    x += cellWidth;
                    g.setColor(saved);
                    break;
                case 9:
                case 10:
                    drawHighlight(g, focused, x, y, 0, startX);
                    drawPortrait(g, item, x, y, transform);
                    x += item.size/100%100;
                    break;
                case 2:
                    if (highlightState > 0) --highlightState;
                    // The palette index wraps, so value 11 with 8 colours picks entry 3; each
                    // marker also counts down the box highlight.
                    g.setColor(lookupColor(GameStrings.colorPalette[(int)item.value % GameStrings.colorPalette.length], opacity));
                    break;
                case 4:
                    // The alignment holds until the next mode 4 record, even across lines.
                    align = item.value;
                    break;
            }
        }

        return y;
    }

    // ***************************************************************************
    // ** Image drawing helpers
    // ***************************************************************************

    private void drawIcon(Graphics g, Record item, int destX, int destY, int transform) {
        try {
            // The record's value is the lookup code; any exception is swallowed, so the cell is
            // left undrawn while paint still advances x.
            Registration.findByCode((int)item.value, true).draw(g, destX, destY, transform);
        } catch (Exception e) {}
    }

    private void drawPortrait(Graphics g, Record item, int destX, int destY, int transform) {
        try {
            // A portrait object is built from size and value on every paint; a failure is
            // swallowed, like in drawIcon.
            Allocation portrait = new Allocation(item.size, (int)item.value);
            portrait.draw(g, destX, destY, transform);
        } catch (Exception e) {}
    }
}
