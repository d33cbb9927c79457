package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

    public GraphicsUtil()
    {
    }

    public static void saveClip(Graphics graphics)
    {
        // The clip rectangle is narrowed to short, so coordinates or sizes beyond 32767 or below
        // -32768 wrap when restored.
        clipX1 = (short)graphics.getClipX();
        clipY1 = (short)graphics.getClipY();
        // clipX2 and clipY2 hold the width and height, not a right or bottom edge, because
        // restoreClip passes them straight to setClip.
        clipX2 = (short)graphics.getClipWidth();
        clipY2 = (short)graphics.getClipHeight();
    }

    public static void resetClip(Graphics graphics)
    {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void restoreClip(Graphics graphics)
    {
        graphics.setClip(clipX1, clipY1, clipX2, clipY2);
    }

    /**
     * An empty string counts as alphanumeric and returns true; a null string throws inside the try
     * and returns false. Only ASCII letters, digits and the space pass.
     */
    public static boolean isAlphanumeric(String s)
    {
        try
        {
            int i = s.length();
            for(int j = 0; j < i; j++)
            {
                char c = s.charAt(j);
                if(c != ' ' && (c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z'))
                    return false;
            }

            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public static boolean isValidEmail(String s)
    {
        try
        {
            int i = s.indexOf("@");
            // With no '@', or a non-alphanumeric local part, the check stops here. A string like
            // "@.com" still passes, since empty parts count as alphanumeric.
            if(i == -1 || !isAlphanumeric(s.substring(0, i)))
                return false;
            String s1;
            // If the '@' falls after the suffix start, as in "a.com@", substring throws and the
            // catch returns false.
            if(s.endsWith(".com"))
                s1 = s.substring(i + 1, s.length() - 4);
            else
            if(s.endsWith(".cn"))
                s1 = s.substring(i + 1, s.length() - 3);
            else
                return false;
            if(isAlphanumeric(s1))
                return true;
        }
        catch(Exception exception) { }
        return false;
    }

    /**
     * With a stream, abyte0 must be null; i bytes are read as a big-endian length header of 1, 2
     * or 4 bytes, then that many payload bytes follow. Without a stream, abyte0 is copied out and
     * unmasked. Any exception yields null.
     */
    public static byte[] readBytes(InputStream inputstream, boolean flag, int i, byte abyte0[])
    {
        if(inputstream == null && abyte0 == null)
            return null;
        try
        {
            byte abyte1[] = null;
            byte abyte2[];
            if(abyte0 == null)
            {
                abyte2 = new byte[i];
                try
                {
                    // A short read leaves the rest of the header zero, and an IOException is
                    // swallowed, so a failed header reads as length 0.
                    inputstream.read(abyte2);
                }
                catch(IOException _ex) { }
            } else
            {
                abyte2 = abyte0;
            }
            // data is masked with a fixed XOR value
            if(flag && inputstream != null)
            {
                // The header is unmasked before it is decoded, so it must be XOR-masked in the
                // data just as the payload is.
                for(int j = 0; j < abyte2.length; j++)
                    abyte2[j] = (byte)(abyte2[j] ^ 0xf);
            }

            int k = 0;
            // When a caller passes both a stream and abyte0, abyte0 is taken as the header in
            // place of reading one.
            if(inputstream != null)
            {
                // the header read above holds the length of the payload
                if(abyte2.length == 1)
                    k = toUnsignedByte(abyte2[0]);
                else
                if(abyte2.length == 2)
                    k = toUnsignedShort(readShort(abyte2, 0));
                else
                if(abyte2.length == 4)
                    k = readInt(abyte2, 0);
                abyte1 = new byte[k];
                for(int l = 0; l < k; l++)
                {
                    // At end of stream read() returns -1, stored as 0xFF before unmasking, so a
                    // truncated payload comes back padded and not flagged.
                    abyte1[l] = (byte)inputstream.read();
                    if(flag)
                        abyte1[l] = (byte)(abyte1[l] ^ 0xf);
                }

                // The stream is always closed here when a payload was read. On the exception path
                // the catch closes it.
                inputstream.close();
                inputstream = null;
            } else
            if(abyte2 != null)
            {
                int j1 = abyte2.length;
                abyte1 = new byte[j1];
                for(int k1 = 0; k1 < j1; k1++)
                {
                    abyte1[k1] = abyte2[k1];
                    if(flag)
                        abyte1[k1] = (byte)(abyte1[k1] ^ 0xf);
                }

            }
            return abyte1;
        }
        catch(Exception _ex)
        {
            if(inputstream != null)
                try { inputstream.close(); } catch(IOException _ex1) { }
            return null;
        }
    }

    public static InputStream openResource(String s)
    {
        try
        {
            // The resource is resolved against java.lang.Object, so the path is looked up from the
            // root; a name without a leading '/' is resolved relative to java.lang.
            Class class1 = GraphicsUtil.class;
            return class1.getResourceAsStream(s);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static byte[] loadResource(String s, boolean flag, int i)
    {
        byte abyte0[] = null;
        // The first wapSpeedLabels entry is used as a path prefix for every resource name.
        String s1 = (new StringBuffer()).append(GameStrings.wapSpeedLabels[0]).append(s).toString();
        try
        {
            // A missing resource gives a null stream, and readBytes then returns null.
            abyte0 = readBytes(openResource(s1), flag, i, null);
        }
        catch(Exception _ex)
        {
            abyte0 = null;
        }
        return abyte0;
    }

    /**
     * A single read() may fill fewer than i bytes; the rest of the array stays zero and this is
     * not reported.
     */
    public static byte[] readFully(InputStream inputstream, int i)
    {
        byte abyte0[];
        try
        {
            abyte0 = null;
            abyte0 = new byte[i];
            inputstream.read(abyte0, 0, i);
        }
        catch(Exception _ex)
        {
            abyte0 = null;
            return null;
        }
        return abyte0;
    }

    /**
     * A leading delimiter is dropped once, and a trailing one leaves no empty last element. Inner
     * repeats still give empty strings, and an empty input returns one empty element. For example,
     * split(",a,,b,", ",") gives {"a", "", "b"}.
     */
    public static String[] split(String s, String s1)
    {
        // This test must come before the vector logic, which would return an empty array for "".
        if(s.equals(""))
        {
            String as[] = {
                s
            };
            return as;
        }
        Vector vector = new Vector();
        String s2 = s;
        int j;
        int i = s1.length();
        if(s2.length() >= i && s2.substring(0, i).equals(s1))
            s2 = s2.substring(i, s2.length());

        // An empty delimiter would make indexOf return 0 forever, so s1 must not be empty.
        for(; (j = s2.indexOf(s1)) != -1; s2 = s2.substring(j + i, s2.length()))
            vector.addElement(s2.substring(0, j));

        if(s2.length() != 0)
            vector.addElement(s2);
        int k = vector.size();
        String as2[] = new String[k];
        for(int l = 0; l < k; l++)
        {
            vector.elementAt(l);
            as2[l] = (String)vector.elementAt(l);
        }

        vector.removeAllElements();
        vector = null;
        return as2;
    }

    public static void drawText(Graphics graphics, String s, int i, int j, int k)
    {
        graphics.setColor(k);
        graphics.drawString(s, i, j, 0);
    }

    /**
     * The shadow is drawn one pixel down-right in colour l and is skipped when it matches the text
     * colour.
     */
    public static void drawShadowText(Graphics graphics, String s, int i, int j, int k, int l)
    {
        if(l != k)
        {
            graphics.setColor(l);
            graphics.drawString(s, i + 1, j + 1, 0);
        }
        graphics.setColor(k);
        graphics.drawString(s, i, j, 0);
    }

    /**
     * k is passed twice, as the width and as the strip width, so the cached strip is always wide
     * enough for the panel. With flag set, only the fill is drawn and no border.
     */
    public static void drawPanel(Graphics graphics, int i, int j, int k, int l, boolean flag)
    {
        drawTiledBar(graphics, i, j, k, l, k, 0);
        if(flag)
            return;
        graphics.setColor(4865084);
        graphics.drawRect(i, j, k, l);
        graphics.setColor(2367511);
        graphics.drawRect(i + 1, j + 1, k - 2, l - 2);
        graphics.setColor(8215100);
        graphics.drawRect(i + 2, j + 2, k - 4, l - 4);
        graphics.setColor(0);
        graphics.drawRect(i + 3, j + 3, k - 6, l - 6);
    }

    /**
     * Only colour 0, 3948871 and 11318711 draw anything. Any other j1 returns right after
     * saveClip, leaving the clip narrowed and not restored. i1 is the width the cached strip must
     * reach.
     */
    public static void drawTiledBar(Graphics graphics, int i, int j, int k, int l, int i1, int j1)
    {
        if(useImageFill)
        {
            saveClip(graphics);
            graphics.setClip(i, j, k, l);
            Image image = null;
            switch(j1)
            {
            default:
                return;

            case 3948871: 
            // Colour 0 is the default and shares the 3948871 cache slot.
            case 0: // '\0'
                j1 = 3948871;
                image = barImageNormal;
                break;

            case 11318711: 
                image = barImageHighlight;
                break;
            }
            // the translucent strip is cached per colour and rebuilt when too narrow
            if(image == null || image.getWidth() < i1)
            {
                // A 5-pixel-high strip at opacity level 7 of 10, that is alpha 178, is built and
                // stored back into its cache slot.
                image = createTintImage(i1, 5, 7, j1);
                if(j1 == 3948871)
                    barImageNormal = image;
                else
                if(j1 == 11318711)
                    barImageHighlight = image;
            }
            // The 5-pixel strip is stamped every 5 rows, and the clip set above trims the last
            // stamp to height l.
            for(int k1 = 0; k1 < l; k1 += 5)
                try
                {
                    // Drawing errors are swallowed per row so a failed stamp does not stop the
                    // rest.
                    Sprite.drawRegion(graphics, image, 0, 0, k, image.getHeight(), 0, i, j + k1, 20);
                }
                catch(Exception _ex) { }

            restoreClip(graphics);
        } else
        {
            // With image fill off, the bar is black whatever colour was asked for.
            fillColorRect(graphics, i, j, k, l, 0);
        }
    }

    /**
     * k is an opacity level clamped to 0..10 and scaled to alpha. For example k = 7 gives 7*255/10
     * = 178. A colour l of -1 means white.
     */
    private static final Image createTintImage(int i, int j, int k, int l)
    {
        if(k < 0)
            k = 0;
        else
        if(k > 10)
            k = 10;
        int ai[] = new int[i * j];
        int i1 = (k * 255) / 10;
        i1 = (i1 << 24) + 0xffffff;
        // AND-ing with 0xff000000|l keeps the alpha and replaces the white RGB with l.
        if(l != -1)
            i1 &= 0xff000000 | l;
        for(int j1 = 0; j1 < ai.length; j1++)
        {
            ai[j1] = -1;
            ai[j1] &= i1;
        }

        Image image;
        image = Image.createRGBImage(ai, i, j, true);
        return image;
    }

    /**
     * abyte0 is a packed 1-bit map, i bits per row, and bit set means black. The output is
     * (2i)x(2j) and is also stored in iconImage, which drawMiniMap uses as the map background. k
     * is clamped here but never used after.
     */
    public static final Image createBitmapImage(byte abyte0[], int i, int j, int k)
    {
        if(k < 0)
            k = 0;
        else
        if(k > 10)
            k = 10;
        int ai[] = new int[4 * (i * j)];
        int j1 = -16777216;
        // every bit becomes a 2x2 block of pixels
        for(int k1 = i * j - 1; k1 >= 0; k1--)
        {
            int l1 = k1 % i;
            int i2 = k1 / i;
            // For example, with i = 10, bit 23 lies at row 2, column 3, and its block starts at
            // 2*2*20 + 6 = 86 in the doubled image.
            int j2 = i2 * 2 * (i * 2) + l1 * 2;
            int k2 = j1;
            if((abyte0[k1 / 8] & Tile.BIT_TABLE[k1 % 8]) == 0)
                k2 |= 0xaaaaaa;
            ai[j2] = k2;
            ai[j2 + 1] = k2;
            ai[j2 + i * 2] = k2;
            ai[j2 + 1 + i * 2] = k2;
        }

        iconImage = Image.createRGBImage(ai, i * 2, j * 2, true);
        return iconImage;
    }

    /**
     * Alpha grows with distance from the bottom-right corner, scaled by 1.3 and capped at 255, so
     * pixels near the top-left become fully opaque colour k.
     */
    public static final Image createShadowImage(int i, int j, int k)
    {
        try
        {
            k &= 0xffffff;
            int ai[] = new int[i * j];
            // l is the diagonal; i and j must not both be 0, or the division below is by zero,
            // which is caught and gives null.
            int l = (int)Math.sqrt(i * i + j * j);
            for(int k1 = j - 1; k1 >= 0; k1--)
            {
                for(int i1 = i - 1; i1 >= 0; i1--)
                {
                    int l1 = (int)Math.sqrt((i1 - i) * (i1 - i) + (k1 - j) * (k1 - j));
                    if(l1 > l)
                        l1 = l;
                    l1 = (l1 * 255 * 13) / (l * 10);
                    if(l1 > 255)
                        l1 = 255;
                    ai[k1 * i + i1] = (l1 << 24) + k;
                }

            }

            Image image;
            image = Image.createRGBImage(ai, i, j, true);
            return image;
        }
        catch(Exception _ex) { }
        return null;
    }

    /**
     * Linear RGB blend from i to j at step k of l, and alpha is dropped. For example
     * blendColor(0x000000, 0xFF0000, 1, 2) gives 0x7F0000.
     */
    public static int blendColor(int i, int j, int k, int l)
    {
        if(k >= l)
            return j;
        if(k <= 0)
            return i;
        int i1 = i & 0xff0000;
        int j1 = i & 0xff00;
        int k1 = i & 0xff;
        // Each channel is masked after the add so a negative difference cannot borrow into the
        // next channel.
        int l1 = i1 + ((j & 0xff0000) - i1) * k / l & 0xff0000 | j1 + ((j & 0xff00) - j1) * k / l & 0xff00 | k1 + ((j & 0xff) - k1) * k / l;
        return l1;
    }

    /**
     * A length of 0 or less returns an empty string. A short read decodes the zero padding too.
     * Errors return null.
     */
    public static String readUtf8String(InputStream inputstream, int i)
    {
        if(i <= 0)
            return "";
        byte abyte0[] = new byte[i];
        try
        {
            inputstream.read(abyte0, 0, i);
            String s = new String(abyte0, "UTF-8");
            abyte0 = null;
            return s;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * Big-endian order: the most significant byte goes to abyte0[i].
     */
    public static void writeInt(byte abyte0[], int i, int j)
    {
        abyte0[i] = (byte)((j & 0xff000000) >> 24);
        abyte0[i + 1] = (byte)((j & 0xff0000) >> 16);
        abyte0[i + 2] = (byte)((j & 0xff00) >> 8);
        abyte0[i + 3] = (byte)(j & 0xff);
    }

    public static int readInt(byte abyte0[], int i)
    {
        return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
    }

    public static short readShort(byte abyte0[], int i)
    {
        // The result is signed; values of 0x8000 and over come back negative, and toUnsignedShort
        // maps them back.
        return (short)((abyte0[i] & 0xff) << 8 | abyte0[i + 1] & 0xff);
    }

    public static void writeShort(byte abyte0[], int i, short word0)
    {
        abyte0[i] = (byte)((word0 & 0xff00) >> 8);
        abyte0[i + 1] = (byte)(word0 & 0xff);
    }

    /**
     * This is the standard reflected CRC-32 table with polynomial 0xEDB88320, built lazily on the
     * first call. The result is not inverted at the end, so it is the bitwise complement of the
     * usual CRC-32 value.
     */
    public static int crc32(byte abyte0[], int i, int j)
    {
        int k = -1;
        if(crcTable == null)
        {
            crcTable = new int[256];
            for(int l = 0; l < 256; l++)
            {
                int i1 = l;
                for(int k1 = 0; k1 < 8; k1++)
                    if((i1 & 1) == 1)
                        i1 = 0xedb88320 ^ i1 >>> 1;
                    else
                        i1 >>>= 1;

                crcTable[l] = i1;
            }

        }
        // i is the start offset and j is the byte count.
        for(int j1 = i; j1 < j + i; j1++)
            k = crcTable[(k ^ abyte0[j1]) & 0xff] ^ k >>> 8;

        return k;
    }

    public static int randomInt(int i)
    {
        // The shift pair clears the sign bit, so the result is 0..i-1. i must be positive, because
        // 0 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % i;
    }

    public static void sendReport(String s, String s1)
    {
        try
        {
            // The record is "s|s1", stored under the register record at index 1; failures are
            // ignored.
            s = (new StringBuffer()).append(s).append("|").append(s1).toString();
            RecordStoreUtil.writeString(GameStrings.registerRecordName, 1, s);
        }
        catch(Exception _ex) { }
    }

    public static void sendLog(int i, String s, String s1, String s2, String s3)
    {
        try
        {
            // An empty or missing last field becomes "test".
            if(s3 == null || s3.equals(""))
                s3 = "test";
            // The format is i|s|s1|0|0|s2|s3. The same text is saved twice, once at index 1 and
            // once keyed by s.
            String s4 = (new StringBuffer()).append(i).append("|").append(s).append("|").append(s1).append("|").append(0).append("|").append(0).append("|").append(s2).append("|").append(s3).toString();
            RecordStoreUtil.writeString(GameStrings.loginRecordName, 1, s4);
            RecordStoreUtil.addKeyedRecord(GameStrings.loginSRecordName, s, s4);
        }
        catch(Exception _ex) { }
    }

    public static int toUnsignedByte(int i)
    {
        if(i < 0)
            return 256 + i;
        else
            return i;
    }

    public static int toUnsignedShort(int i)
    {
        if(i < 0)
            return 65536 + i;
        else
            return i;
    }

    /**
     * Inputs over 18 characters are checked as two parts, and the character at index 17 is
     * skipped. Signs accepted by parseLong also pass.
     */
    public static boolean isNumericId(String s)
    {
        try
        {
            if(s.length() == 0)
                return false;
            if(s.length() > 18)
            {
                Long.parseLong(s.substring(0, 17));
                Long.parseLong(s.substring(18, s.length()));
            } else
            {
                Long.parseLong(s);
            }
            return true;
        }
        catch(Exception _ex)
        {
            return false;
        }
    }

    public static void drawProgressBar(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1, 
            int l1, boolean flag)
    {
        if(flag)
            fillColorRect(graphics, i + 1, j + 1, k, l - 1, l1);
        // A total of 0 is treated as 1 so the fill width is never divided by zero. The value is
        // capped at the total.
        if(j1 == 0)
            j1 = 1;
        if(i1 >= j1)
            i1 = j1;
        fillColorRect(graphics, i + 1, j + 1, (k * i1) / j1, l - 1, k1);
        if(flag)
        {
            graphics.setColor(0);
            graphics.drawRect(i, j, k + 1, l);
        }
    }

    public static void drawSliderBar(Graphics graphics, int i, int j, int k, int l)
    {
        // The slider is drawn 7 pixels above the given y.
        j -= 7;
        scrollBar.setSize(k, 0);
        scrollBar.setPosition(i, j);
        scrollBar.setValue(l);
        scrollBar.paint(graphics);
    }

    public static String getStarLabel(long l)
    {
        // The star grade is the ten-thousands digit of the id read as unsigned 32 bits. For
        // example, 123456 gives (123456/10000)%10 = 2, so "*1".
        long l1 = (Registration.toUnsigned((int)l) / 10000L) % 10L;
        String s = "*";
        if(l1 == 9L)
            return (new StringBuffer()).append(s).append("5").toString();
        if(l1 == 8L)
            return (new StringBuffer()).append(s).append("7").toString();
        if(l1 == 7L)
            return (new StringBuffer()).append(s).append("4").toString();
        if(l1 == 6L)
            return (new StringBuffer()).append(s).append("3").toString();
        if(l1 == 5L)
            return (new StringBuffer()).append(s).append("0").toString();
        else
            return (new StringBuffer()).append(s).append("1").toString();
    }

    public static int getStarColor(long l)
    {
        // This uses the same digit as getStarLabel, so label and colour stay paired.
        long l1 = (Registration.toUnsigned((int)l) / 10000L) % 10L;
        if(l1 == 9L)
            return GameStrings.colorPalette[5];
        if(l1 == 8L)
            return GameStrings.colorPalette[7];
        if(l1 == 7L)
            return GameStrings.colorPalette[4];
        if(l1 == 6L)
            return GameStrings.colorPalette[3];
        if(l1 == 5L)
            return GameStrings.colorPalette[0];
        else
            return GameStrings.colorPalette[10];
    }

    public static StringBuffer appendString(StringBuffer stringbuffer, String s)
    {
        if(stringbuffer == null)
            stringbuffer = new StringBuffer();
        stringbuffer.append(s);
        return stringbuffer;
    }

    public static StringBuffer appendLong(StringBuffer stringbuffer, long l)
    {
        if(stringbuffer == null)
            stringbuffer = new StringBuffer();
        stringbuffer.append(l);
        return stringbuffer;
    }

    public static void drawTitleBar(Graphics graphics, String s, int i, int j, int k, int l, int i1)
    {
        if(s == null || s.equals(""))
            return;
        // This method never calls setClip, so the save/restore pair only puts back the clip the
        // caller had.
        saveClip(graphics);
        graphics.setColor(6724497);
        graphics.fillRect(i, j, k, 24);
        buttonSprites[5].draw(graphics, i, j, 0);
        buttonSprites[5].draw(graphics, (i + k) - 77, j, 2);
        // A title plate centred on the bar, using buttonSprites, which initButtonSprites must have
        // filled.
        buttonSprites[4].draw(graphics, i + ((k - 118) >> 1), j, 0);
        // The text is centred in the 24-pixel bar with a black shadow.
        drawShadowText(graphics, s, i + (k - GameStrings.baseFont.stringWidth(s)) / 2, j + (24 - GameStrings.fontHeight + lineHeight) / 2, 0xffffff, 0);
        restoreClip(graphics);
    }

    public static void drawDialogButtons(Graphics graphics, int i, int j, int k, int l)
    {
        // Two buttons sit at the bottom of a box of height l: actionLabels[6] on the left,
        // actionLabels[1] on the right. Both use one offset, measured from label 1.
        int i1 = (j + l) - buttonHeight;
        int j1 = i1 + ((buttonHeight - GameStrings.fontHeight) + lineHeight) / 2;
        int k1 = (buttonWidth - GameStrings.baseFont.stringWidth(GameStrings.actionLabels[1])) / 2;
        drawButton(graphics, i, i1, buttonWidth, buttonHeight, false);
        drawButton(graphics, (i + k) - buttonWidth, i1, buttonWidth, buttonHeight, false);
        graphics.setColor(0xffffff);
        graphics.drawString(GameStrings.actionLabels[6], i + k1, i1 + ((buttonHeight - GameStrings.fontHeight) + lineHeight) / 2, 0);
        graphics.drawString(GameStrings.actionLabels[1], ((i + k) - buttonWidth) + k1, j1, 0);
    }

    public static void drawScrollIndicator(Graphics graphics, int i, int j, int k)
    {
        if(j >= k)
            return;
        // The up arrow shows while i is above 0, and the down arrow while i plus the visible
        // fraction is under j.
        int l = (j * j) / k;
        graphics.setColor(0xffffff);
        if(i > 0)
            buttonSprites[3].draw(graphics, (GameScreen.screenWidth - 18) / 2, j + 27, 0);
        if(i + l < j)
            buttonSprites[3].draw(graphics, (GameScreen.screenWidth - 18) / 2, j + 39, 3);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawArrows(Graphics graphics, int i, int j)
    {
        buttonSprites[1].setFrame(12);
        buttonSprites[1].draw(graphics, i + 30, j, 0);
        buttonSprites[1].draw(graphics, (i - 30) + -9, j, 3);
        buttonSprites[1].setFrame(10);
        buttonSprites[1].draw(graphics, i - 30 + 1, j, 0);
        buttonSprites[1].setFrame(11);
        buttonSprites[1].draw(graphics, i + 20, j, 0);
    }

    /**
     * This runs only once; later calls are no-ops. Slots 0 and 6 to 9 stay null.
     */
    public static void initButtonSprites()
    {
        if(buttonSprites != null)
            return;
        buttonSprites = new Allocation[15];
        buttonSprites[1] = new Allocation(4610912, 0);
        buttonSprites[2] = new Allocation(6300000);
        buttonSprites[3] = new Allocation(4411910);
        buttonSprites[4] = new Allocation(6120000);
        buttonSprites[5] = new Allocation(6110000);
        buttonSprites[10] = new Allocation(5058806);
        buttonSprites[11] = new Allocation(5068806);
        buttonSprites[12] = new Allocation(5048812);
        buttonSprites[13] = new Allocation(5088806);
        buttonSprites[14] = new Allocation(5078806);
    }

    public static void drawBevelBox(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        fillColorRect(graphics, i + 1, j + 1, k - 2, l - 2, i1);
        graphics.setColor(j1);
        graphics.drawLine(i, j, (i + k) - 2, j);
        graphics.drawLine(i, j + 1, i, (j + l) - 2);
        graphics.setColor(k1);
        graphics.drawLine((i + k) - 1, j + 1, (i + k) - 1, (j + l) - 1);
        graphics.drawLine(i + 1, (j + l) - 1, (i + k) - 1, (j + l) - 1);
    }

    public static void drawSpriteButton(Graphics graphics, int i, int j, int k, int l, boolean flag)
    {
        if(flag)
            buttonSprites[l].setFrame(1);
        else
            buttonSprites[l].setFrame(0);
        // The height is fixed at 26 whatever the sprite height is.
        drawSpriteStrip(graphics, l, i, j, k, 26);
    }

    public static void drawStripedBar(Graphics graphics, int i, int j, int k, int l)
    {
        int i1 = l >> 1;
        graphics.setColor(6005396);
        graphics.fillRect(i, j, k, 2);
        graphics.setColor(5149571);
        graphics.fillRect(i, j + 2, k, i1 - 2);
        graphics.setColor(4622201);
        graphics.drawLine(i, j + i1, i + k, j + i1);
        graphics.setColor(3502174);
        graphics.fillRect(i, j + i1 + 1, k, i1 - 1);
    }

    public static void drawHighlightBox(Graphics graphics, int i, int j, int k, int l, boolean flag)
    {
        if(flag)
        {
            graphics.setColor(3234384);
            graphics.fillRect(i + 1, j + 1, k - 1, l - 1);
            graphics.setColor(1913133);
            graphics.fillRect(i + 1, j + 1, 2, l - 1);
            graphics.fillRect(i + 1, j + 1, k - 1, 2);
            graphics.setColor(4356718);
            graphics.drawRect(i, j, k, l);
        }
    }

    public static void drawButton(Graphics graphics, int i, int j, int k, int l, boolean flag)
    {
        if(flag)
            drawTiledBar(graphics, i, j, k, l, k, 11318711);
        else
            drawTiledBar(graphics, i, j, k, l, k, 3948871);
        graphics.setColor(3101011);
        graphics.drawRect(i, j, k, l);
        graphics.setColor(9413278);
        graphics.drawRect(i + 1, j + 1, k - 2, l - 2);
        graphics.setColor(3623243);
        graphics.drawRect(i + 2, j + 2, k - 4, l - 4);
        graphics.setColor(9145227);
        graphics.drawRect(i + 3, j + 3, k - 6, l - 6);
    }

    public static void drawSpriteStrip(Graphics graphics, int i, int j, int k, int l, int i1)
    {
        // Each cap gets half the width plus one, so the two halves overlap by a pixel when l is
        // even.
        int j1 = l / 2 + 1;
        saveClip(graphics);
        // left cap, mirrored right cap, then the middle is tiled from the sprite's inner part
        graphics.setClip(j, k, j1, i1);
        buttonSprites[i].draw(graphics, j, k, 0);
        graphics.setClip(j + j1, k, j1, i1);
        buttonSprites[i].draw(graphics, ((j + j1) + j1) - buttonSprites[i].getWidth(), k, 2);
        int k1 = buttonSprites[i].getWidth();
        int i2 = l - 2 * k1;
        if(i2 > 0)
        {
            int j2 = buttonSprites[i].getHeight();
            int k2 = k1;
            graphics.setClip(j + k2, k, i2 + 5, i1);
            // Columns 0 to 10 of the sprite form the cap, so the tiled middle uses the remaining
            // width. The sprite must be wider than 11 pixels, or the step is 0 or less and the
            // loop never ends.
            k1 -= 11;
            for(int l2 = 0; l2 < i2; l2 += k1)
                buttonSprites[i].drawRegion(graphics, 11, 0, k1, j2, 0, j + k2 + l2, k);

        }
        // This ends on the full-screen clip, not the clip that saveClip kept.
        resetClip(graphics);
    }

    public static void drawOutline(Graphics graphics, int i, int j, int k, int l, int i1)
    {
        graphics.setColor(i1);
        graphics.drawRect(i, j, k, l);
    }

    public static void drawWhiteFrame(Graphics graphics, int i, int j, int k, int l)
    {
        graphics.setClip(i, j, k + 1, l + 1);
        drawOutline(graphics, i, j, k, l, 0xffffff);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawGlowFrame(Graphics graphics, int i, int j, int k, int l, int i1)
    {
        graphics.setClip(i - 2, j - 2, k + 4, l + 4);
        graphics.setColor(7385022);
        graphics.drawRect(i - 2, j - 2, k + 3, l + 3);
        graphics.drawRect(i, j, k - 1, l - 1);
        graphics.setColor(11655903);
        graphics.drawRect(i - 1, j - 1, k + 1, l + 1);
    }

    public static void fillColorRect(Graphics graphics, int i, int j, int k, int l, int i1)
    {
        // The clip is left at the full screen, not the caller's clip.
        graphics.setClip(i, j, k + 1, l + 1);
        graphics.setColor(i1);
        graphics.fillRect(i, j, k, l);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static int drawMiniMap(Graphics graphics, Vector vector)
    {
        int i = 57;
        byte byte0 = 90;
        byte byte1 = 5;
        byte byte2 = 14;
        byte byte3 = 48;
        byte byte4 = 39;
        byte byte5 = 5;
        byte byte6 = 59;
        byte byte7 = 48;
        byte byte8 = 16;
        // With mapMode 0 or no markers, only the status bar is drawn at the top.
        if(mapMode == 0 || vector == null || vector.size() == 0)
            return drawStatusBar(graphics, i, GameScreen.screenWidth - i, 0);
        // Reset any translation, then move to the map's corner at the right edge. Marker
        // coordinates below are local to it.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(GameScreen.screenWidth - i, 0);
        int k = vector.size();
        // Mode 3 plots each vector entry on a plain bar, with value 3 as its type. Other modes
        // scroll the iconImage at double scale and plot Entity.mapMarkers.
        if(mapMode == 3)
        {
            drawTiledBar(graphics, byte1, byte2, byte3, byte4, byte3, 0);
            for(int l = k - 1; l >= 0; l--)
            {
                Value avalue[] = (Value[])(Value[])vector.elementAt(l);
                int j1 = avalue[1].getIntValue() + byte1 - 2;
                int l1 = avalue[2].getIntValue() + byte2 - 2;
                if(j1 >= byte1 && j1 <= byte1 + 48 && l1 >= byte2 && l1 <= byte2 + 39)
                    drawMarker(graphics, avalue[3].getIntValue(), j1, l1);
            }

        } else
        if(mapMode != 0)
        {
            World world = World.getInstance();
            // Tile position is doubled to match the 2x scale of createBitmapImage, then clamped so
            // the view stays inside the image.
            int k1 = 2 * (world.viewX / World.tileWidth);
            int i2 = 2 * (world.viewY / World.tileHeight);
            int j2 = iconImage.getWidth() - byte3;
            int k2 = iconImage.getHeight() - byte4;
            if(k1 > j2)
                k1 = j2;
            if(i2 > k2)
                i2 = k2;
            graphics.setClip(byte1, byte2, byte3, byte4);
            graphics.drawImage(iconImage, byte1 - k1, byte2 - i2, 0);
            Enumeration enumeration = Entity.iconCache.elements();
            while(enumeration.hasMoreElements()) 
            {
                Value avalue2[] = (Value[])(Value[])enumeration.nextElement();
                int l2 = avalue2[1].getIntValue() + byte1 - k1;
                int i3 = avalue2[2].getIntValue() + byte2 - i2;
                if(l2 >= byte1 && l2 <= byte1 + 48 && i3 >= byte2 && i3 <= byte2 + 39)
                    drawMarker(graphics, avalue2[0].getIntValue(), l2, i3);
            }
        }
        if(mapMode != 0)
        {
            resetClip(graphics);
            GameScreen2.getInstance().frameImage.draw(graphics, 0, 0, 0);
        }
        String s = World.getInstance().mapName;
        drawTiledBar(graphics, byte5, byte6, byte7, byte8, byte7, 0);
        int i1 = GameStrings.baseFont.stringWidth(s);
        // the map name scrolls from right to left and wraps around
        textScrollX -= 2;
        // Once fully off the left edge, the name restarts at x 53.
        if(textScrollX < 5 - i1)
            textScrollX = 53;
        graphics.setClip(byte5, byte6, byte7, byte8);
        drawShadowText(graphics, s, textScrollX, byte6, 0xffffff, 0);
        GameScreen2.cellXLabel.paint(graphics);
        GameScreen2.cellYLabel.paint(graphics);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // The status bar sits below the map, at y 90.
        return drawStatusBar(graphics, i, GameScreen.screenWidth - i, byte0);
    }

    /**
     * Returns the y just past the row, 14 pixels down. A header bar y other than -1 replaces k.
     */
    private static int drawStatusBar(Graphics graphics, int i, int j, int k)
    {
        resetClip(graphics);
        int l = drawHeaderBar(graphics, i, k);
        if(l != -1)
            k = l;
        scoreIcon.draw(graphics, j, k, 0);
        drawShadowText(graphics, (new StringBuffer()).append("").append(Castle.score).toString(), 15 + j, k, GameStrings.colorPalette[2], 0);
        moneyIcon.draw(graphics, j + (i >> 1), k, 0);
        drawShadowText(graphics, (new StringBuffer()).append("").append(Castle.money).toString(), (i >> 1) + 15 + j, k, GameStrings.colorPalette[8], 0);
        return k + 14;
    }

    private static int drawHeaderBar(Graphics graphics, int i, int j)
    {
        return Hud2.getInstance().draw(graphics, GameScreen.screenWidth, j);
    }

    private static void drawMarker(Graphics graphics, int i, int j, int k)
    {
        // Every marker is clipped to an 8x9 box around its point.
        graphics.setClip(j - 3, k - 4, 8, 9);
        switch(i)
        {
        case -6:
            // Mode 1 hides marker types -6, -5 and -4.
            if(mapMode == 1)
                return;
            graphics.setColor(GameStrings.colorPalette[2]);
            break;

        case -5:
            if(mapMode == 1)
                return;
            graphics.setColor(GameStrings.colorPalette[7]);
            break;

        case -4:
            if(mapMode == 1)
                return;
            graphics.setColor(GameStrings.colorPalette[4]);
            break;

        case -3:
            graphics.setColor(GameStrings.colorPalette[3]);
            break;

        case -2:
            // blinking marker: hidden every fourth frame
            if(++blinkCounter > 999999)
                blinkCounter = 0;
            if(blinkCounter % 4 == 0)
                return;
            graphics.setColor(GameStrings.colorPalette[3]);
            graphics.fillRect(j, k, 4, 4);
            return;

        case -1:
            graphics.setColor(GameStrings.colorPalette[6]);
            graphics.fillRect(j, k, 4, 4);
            return;

        case 0: // '\0'
            graphics.setColor(GameStrings.colorPalette[0]);
            break;

        default:
            // Positive types draw a digit image, offset left by a fixed amount per type, and other
            // values draw nothing.
            switch(i)
            {
            case 2: // '\002'
                DigitLabel.digitImages[1].draw(graphics, j - 105 - 3, k - 4, 0);
                break;

            case 3: // '\003'
                DigitLabel.digitImages[1].draw(graphics, j - 91 - 3, k - 4, 0);
                break;

            case 4: // '\004'
                DigitLabel.digitImages[1].draw(graphics, j - 98 - 3, k - 4, 0);
                break;

            case 7: // '\007'
                DigitLabel.digitImages[1].draw(graphics, j - 112 - 3, k - 4, 0);
                break;

            default:
                break;
            }
            return;
        }
        // Mode 3 markers are 2 pixels and other modes 3 pixels.
        if(mapMode == 3)
            graphics.fillRect(j, k, 2, 2);
        else
            graphics.fillRect(j, k, 3, 3);
    }

    /**
     * This copies i values starting at index j; the range must fit in the table, or elementAt
     * throws.
     */
    public static Value[] sliceTiles(int i, int j, ValueTable valuetable)
    {
        Value avalue[] = new Value[i];
        for(int k = 0; k < i; k++)
            avalue[k] = (Value)valuetable.values.elementAt(k + j);

        return avalue;
    }

    public static Value[] sliceTilesFromVector(int i, int j, Vector vector)
    {
        Value avalue[] = new Value[i];
        for(int k = 0; k < i; k++)
            avalue[k] = (Value)vector.elementAt(k + j);

        return avalue;
    }

    /**
     * Adds i rows of j items each, taken consecutively from offset k.
     */
    public static Vector appendTileRows(int i, int j, int k, Vector vector, Vector vector1)
    {
        for(int l = 0; l < i; l++)
            vector1.addElement(sliceTilesFromVector(j, k + l * j, vector));

        return vector1;
    }

    public static Vector appendElements(int i, int j, Vector vector, Vector vector1)
    {
        for(int k = 0; k < i; k++)
            vector1.addElement(vector.elementAt(k + j));

        return vector1;
    }

    /**
     * An empty s1 would make indexOf return 0 forever.
     */
    public static String replaceAll(String s, String s1, String s2)
    {
        StringBuffer stringbuffer = null;
        stringbuffer = appendString(stringbuffer, "");
        do
        {
            int i = s.indexOf(s1);
            if(i == -1)
                break;
            stringbuffer = appendString(stringbuffer, s.substring(0, i));
            stringbuffer = appendString(stringbuffer, s2);
            s = s.substring(i + s1.length(), s.length());
        } while(true);
        if(s.length() > 0)
            stringbuffer = appendString(stringbuffer, s);
        return stringbuffer.toString();
    }

    // "$n" inserts the player's name, "$s<a,b>" picks a or b by a player attribute,
    // "$m<x,y,z[,text]>" adds a map marker to the vector and produces no text
    public static String expandTemplate(String s, Vector vector)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        for(int j = 0; j < s.length(); j++)
        {
            if(s.charAt(j) == '$')
            {
                stringbuffer.append(s.substring(i, j));
                i = j;
                // A '$' as the last character makes charAt(j + 1) throw. An unknown code after '$'
                // is written out with the text that follows.
                if(s.charAt(j + 1) == 'n')
                {
                    stringbuffer.append(Resources.player.getName());
                    i += 2;
                } else
                if(s.charAt(j + 1) == 's' || s.charAt(j + 1) == 'm')
                {
                    // A tag with no closing '>' runs past the end and throws.
                    for(; s.charAt(i) != '>'; i++);
                    // j + 3 skips "$s<" or "$m<".
                    String as[] = split(s.substring(j + 3, i), ",");
                    if(s.charAt(j + 1) == 's')
                    {
                        // The first choice is used when attribute 3's flag reads 1.
                        if(Entity.readFlag(Resources.player.getIntValue(3)) == 1)
                            stringbuffer.append(as[0]);
                        else
                            stringbuffer.append(as[1]);
                    } else
                    if(vector != null)
                    {
                        Value avalue[] = new Value[4];
                        // The first three fields must be integers or parseInt throws. A missing
                        // fourth gets the text "ABC".
                        for(int l = 0; l < 3; l++)
                            avalue[l] = new IntValue(Integer.parseInt(as[l]));

                        if(as.length < 4)
                            avalue[3] = new StringValue("ABC");
                        else
                            avalue[3] = new StringValue(as[3]);
                        vector.addElement(avalue);
                    }
                    j = i;
                    i++;
                }
            } else
            if(j == s.length() - 1)
                stringbuffer.append(s.substring(i, s.length()));
        }

        return stringbuffer.toString();
    }

    /**
     * Renders seconds as HH:MM:SS, with hours not wrapped. For example 3725 gives "01:02:05".
     */
    public static String formatTime(int i)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int j = i / 3600;
        int k = (i % 3600) / 60;
        int l = (i % 3600) % 60;
        if(j < 10)
            stringbuffer.append(0);
        stringbuffer.append(j);
        stringbuffer.append(":");
        if(k < 10)
            stringbuffer.append(0);
        stringbuffer.append(k);
        stringbuffer.append(":");
        if(l < 10)
            stringbuffer.append(0);
        stringbuffer.append(l);
        return stringbuffer.toString();
    }

    public static void drawPanelItem(int i, int j, int k, Graphics graphics)
    {
        Resources.goldSprite.setSequenceKeepFrame(i);
        Resources.goldSprite.paint(j, k, graphics);
    }

    public static void drawSpriteAt(Allocation allocation1, int i, int j, int k, Graphics graphics)
    {
        if(i != -1)
            allocation1.setFrame(i);
        allocation1.draw(graphics, j, k, 0);
    }

    public static void drawWidgetAt(Sprite sprite1, int i, int j, int k, Graphics graphics)
    {
        if(i != -1)
            sprite1.setSequenceKeepFrame(i);
        sprite1.paint(j, k, graphics);
        sprite1.update(-1);
    }

    /**
     * Renders the text black on white and finds the first and last non-white pixels. It sets
     * GameStrings.lineHeight to the inked span in rows and returns the blank rows below less
     * those above, the shift that centres the ink.
     */
    public static int measureTextBounds(Font font, String s)
    {
        int i = font.stringWidth(s);
        int j = font.getHeight();
        // A zero-width string makes createImage throw.
        Image image = Image.createImage(i, j);
        Graphics graphics = image.getGraphics();
        graphics.setFont(GameStrings.baseFont);
        fillColorRect(graphics, 0, 0, i, j, 0xffffff);
        graphics.setColor(0);
        graphics.drawString(s, 0, 0, 0);
        int ai[] = new int[i * j];
        image.getRGB(ai, 0, i, 0, 0, i, j);
        int j1 = ai.length;
        int k1 = 0;
        int l1 = j1 - 1;
        // first and last pixel that is not white
        for(; k1 < j1 && ai[k1] == -1; k1++);
        // The l1 > 0 bound leaves index 0 unchecked, so an all-white image ends with l1 at 0.
        for(; l1 > 0 && l1 < j1 && ai[l1] == -1; l1--);
        image = null;
        ai = null;
        System.gc();
        GameStrings.lineHeight = (l1 - k1) / i;
        return (j1 - l1) / i - k1 / i;
    }

    public static boolean isArrowKey(int i)
    {
        if(i == GameStrings.keyCodeMap[2] || i == GameStrings.keyCodeMap[3] || i == GameStrings.keyCodeMap[4] || i == GameStrings.keyCodeMap[5])
            return true;
        else
            return false;
    }

    public static int bitMask(int i)
    {
        return 1 << i;
    }

    public static void xorBytes(byte abyte0[], int i, int j, byte byte0)
    {
        for(int k = 0; k < j; k++)
            abyte0[k + i] = (byte)(abyte0[k + i] ^ byte0);

    }

    // nearest-neighbour scaling
    public static Image scaleImage(Image image, int i, int j)
    {
        Object obj = null;
        int k = image.getWidth();
        int l = image.getHeight();
        if(k == i && l == j)
            return image;
        int ai[] = new int[k * l];
        image.getRGB(ai, 0, k, 0, 0, k, l);
        int ai1[] = new int[j];
        int ai2[] = new int[i];
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        // j2 is the larger of the two heights, so both counters advance by at most one per step.
        // Source row indices go into ai1.
        int j2 = l <= j ? j : l;
        for(int k2 = 0; k2 <= j2; k2++)
        {
            ai1[j1] = i1;
            k1 += l;
            l1 += j;
            if(k1 > j2)
            {
                k1 -= j2;
                i1++;
            }
            if(l1 > j2)
            {
                l1 -= j2;
                j1++;
            }
        }

        i1 = 0;
        i2 = 0;
        k1 = 0;
        l1 = 0;
        j2 = k <= i ? i : k;
        for(int l2 = 0; l2 <= j2; l2++)
        {
            ai2[i2] = (short)i1;
            k1 += k;
            l1 += i;
            if(k1 > j2)
            {
                k1 -= j2;
                i1++;
            }
            if(l1 > j2)
            {
                l1 -= j2;
                i2++;
            }
        }

        int ai3[] = new int[i * j];
        int i3 = 0;
        int j3 = 0;
        int k3 = -1;
        for(int l3 = 0; l3 < j; l3++)
        {
            // A repeated source row is copied from the output row above, so the first row always
            // takes the else branch since k3 starts at -1.
            if(k3 == ai1[l3])
            {
                System.arraycopy(ai3, i3 - i, ai3, i3, i);
            } else
            {
                for(int k4 = 0; k4 < i; k4++)
                    ai3[k4 + i3] = ai[j3 + ai2[k4]];

                // j3 moves forward by the number of source rows skipped since the previous one.
                j3 += (ai1[l3] - k3) * k;
            }
            k3 = ai1[l3];
            i3 += i;
        }

        ai2 = null;
        ai1 = null;
        ai = null;
        System.gc();
        // The result keeps alpha.
        return Image.createRGBImage(ai3, i, j, true);
    }

    public static long startTime = System.currentTimeMillis();
    public static int lineHeight = GameStrings.fontHeight;
    public static int buttonHeight = 25;
    public static int buttonWidth = 50;
    private static short clipX1;
    private static short clipY1;
    private static short clipX2;
    private static short clipY2;
    private static Image barImageNormal = null;
    private static Image barImageHighlight = null;
    private static boolean useImageFill = true;
    public static Image iconImage = null;
    public static int crcTable[] = null;
    private static Random random = new Random();
    private static DigitLabel scrollBar = new DigitLabel(16, 7, 2, 8, 0);
    public static Allocation buttonSprites[];
    private static int textScrollX = 5;
    public static byte mapMode = 2;
    private static Allocation scoreIcon = new Allocation(6000);
    private static Allocation moneyIcon = new Allocation(6001);
    private static int blinkCounter = 0;
    public static final int screenScaleX;
    public static final int screenScaleY;

    static 
    {
        // Scale against a 176x208 base screen, in units of 1/10000. For example a 240-pixel width
        // gives 13636.
        screenScaleX = (GameScreen.screenWidth * 10000) / 176;
        screenScaleY = (GameScreen.screenHeight * 10000) / 208;
    }
}
