/*
 * Static helpers for a MIDP game that draw UI pieces, build images and handle byte, string and
 * resource data. Drawing routines share one saved-clip slot through saveClip and restoreClip, so a
 * nested save overwrites the outer one. Many helpers end by resetting the clip to the whole screen
 * instead of restoring it. initButtonSprites must run before any helper that indexes
 * buttonSprites, and createBitmapImage must fill mapImage before drawMiniMap scrolls a map in
 * modes other than 0 and 3. Resources flow from openResource into readBytes, which reads a length
 * header and can XOR-unmask the payload. The tinted bar strips, the CRC table and the mini-map
 * scroll and blink counters persist between calls as static state.
 */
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

    /**
     * Stores the current clip in the four static short fields, which form the only saved slot, so
     * a second saveClip before restoreClip overwrites the first and pairs must not be nested. Each
     * value is cast to short, so a coordinate outside -32768..32767 would wrap.
     */
    public static void saveClip(Graphics graphics)
    {
        clipX = (short)graphics.getClipX();
        clipY = (short)graphics.getClipY();
        clipWidth = (short)graphics.getClipWidth();
        clipHeight = (short)graphics.getClipHeight();
    }

    /**
     * Uses the full GameScreen size whatever was saved, so it discards both the caller's clip and
     * any pending saveClip state.
     */
    public static void resetClip(Graphics graphics)
    {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Reapplies whatever the last saveClip stored. If saveClip has never run, the static fields
     * still hold their default 0, which gives an empty clip at the origin.
     */
    public static void restoreClip(Graphics graphics)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Accepts only ASCII digits, ASCII letters and the space character. For example "Ab 3" passes
     * and "a_b" fails. An empty string passes because the loop never runs. A null argument throws
     * inside the try, and the catch turns that into false.
     */
    public static boolean isAlphanumeric(String text)
    {
        try
        {
            int length = text.length();
            for(int j = 0; j < length; j++)
            {
                char c = text.charAt(j);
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

    public static boolean isValidEmail(String address)
    {
        try
        {
            int atIndex = address.indexOf("@");
            // The text before the first '@' is tested, and isAlphanumeric accepts an empty string,
            // so "@mail.com" passes this check.
            if(atIndex == -1 || !isAlphanumeric(address.substring(0, atIndex)))
                return false;
            String domain;
            // The suffix test is case-sensitive, so ".COM" is rejected. A second '@' ends up
            // inside the domain, and isAlphanumeric rejects it.
            if(address.endsWith(".com"))
                domain = address.substring(atIndex + 1, address.length() - 4);
            else
            if(address.endsWith(".cn"))
                domain = address.substring(atIndex + 1, address.length() - 3);
            else
                return false;
            if(isAlphanumeric(domain))
                return true;
        }
        catch(Exception exception) { }
        return false;
    }

    /**
     * With a stream, data must be null; headerLength bytes are read as a big-endian length header of 1, 2
     * or 4 bytes, then that many payload bytes follow. Without a stream, data is copied out and
     * unmasked. Any exception yields null.
     */
    public static byte[] readBytes(InputStream stream, boolean masked, int headerLength, byte data[])
    {
        // With neither a stream nor data there is nothing to read, so null is returned at once.
        if(stream == null && data == null)
            return null;
        try
        {
            byte result[] = null;
            byte header[];
            // A failed header read is ignored and leaves the header as zero bytes, which gives a
            // payload length of 0, or 0x0F per byte when masked.
            if(data == null)
            {
                header = new byte[headerLength];
                try
                {
                    stream.read(header);
                }
                catch(IOException _ex) { }
            } else
            {
                header = data;
            }
            // data is masked with a fixed XOR value
            if(masked && stream != null)
            {
                // The header is unmasked in place only on the stream path. When a caller passes
                // data together with a stream, this XOR changes the caller's array.
                for(int j = 0; j < header.length; j++)
                    header[j] = (byte)(header[j] ^ 0xf);
            }

            int payloadLength = 0;
            // When a caller passes both a stream and data, data is taken as the header in
            // place of reading one.
            if(stream != null)
            {
                // the header read above holds the length of the payload
                if(header.length == 1)
                    payloadLength = toUnsignedByte(header[0]);
                else
                if(header.length == 2)
                    payloadLength = toUnsignedShort(readShort(header, 0));
                else
                if(header.length == 4)
                    payloadLength = readInt(header, 0);
                // A 4-byte header with its top bit set gives a negative length. The array creation
                // then throws, and the catch returns null.
                result = new byte[payloadLength];
                // Bytes are read one at a time with no end-of-stream check. A read past the end
                // returns -1, which is stored as (byte)0xFF and then XORed when masked.
                for(int i = 0; i < payloadLength; i++)
                {
                    result[i] = (byte)stream.read();
                    if(masked)
                        result[i] = (byte)(result[i] ^ 0xf);
                }

                // The stream is always closed here when a payload was read. On the exception path
                // the catch closes it.
                stream.close();
                // Clearing the local keeps the catch block from closing the stream a second time.
                stream = null;
            } else
            if(header != null)
            {
                // On the data-only path the caller's array is left untouched. Only the copy is
                // unmasked.
                int length = header.length;
                result = new byte[length];
                for(int i = 0; i < length; i++)
                {
                    result[i] = header[i];
                    if(masked)
                        result[i] = (byte)(result[i] ^ 0xf);
                }

            }
            return result;
        }
        catch(Exception _ex)
        {
            if(stream != null)
                try { stream.close(); } catch(IOException _ex1) { }
            return null;
        }
    }

    /**
     * Returns null when the lookup throws. getResourceAsStream also returns null for a missing
     * resource, and readBytes then returns null.
     */
    public static InputStream openResource(String name)
    {
        try
        {
            // A name without a leading '/' is resolved relative to this class's package.
            return GraphicsUtil.class.getResourceAsStream(name);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static byte[] loadResource(String name, boolean masked, int headerLength)
    {
        byte data[] = null;
        // The resource path is GameStrings.wapSpeedLabels[0] followed by name. Any failure,
        // including a missing resource, yields null.
        String path = (new StringBuffer()).append(GameStrings.wapSpeedLabels[0]).append(name).toString();
        try
        {
            data = readBytes(openResource(path), masked, headerLength, null);
        }
        catch(Exception _ex)
        {
            data = null;
        }
        return data;
    }

    /**
     * A single read() may fill fewer than length bytes; the rest of the array stays zero and this is
     * not reported.
     */
    public static byte[] readFully(InputStream stream, int length)
    {
        // Returns null when the array can't be made or the read throws, for example with a
        // negative length or a null stream.
        byte data[];
        try
        {
            data = new byte[length];
            stream.read(data, 0, length);
        }
        catch(Exception _ex)
        {
            return null;
        }
        return data;
    }

    /**
     * For example, split("a,,b", ",") gives ["a", "", "b"]. An empty text gives a one-element
     * array holding that empty string.
     */
    public static String[] split(String text, String delimiter)
    {
        if(text.equals(""))
        {
            return new String[] {
                text
            };
        }
        Vector pieces = new Vector();
        String rest = text;
        int index;
        int delimiterLength = delimiter.length();
        // Only one leading delimiter is dropped. For example ",,a" becomes ",a" and splits into
        // ["", "a"].
        if(rest.length() >= delimiterLength && rest.substring(0, delimiterLength).equals(delimiter))
            rest = rest.substring(delimiterLength, rest.length());

        // An empty delimiter would make indexOf return 0 forever, so delimiter must not be empty.
        for(; (index = rest.indexOf(delimiter)) != -1; rest = rest.substring(index + delimiterLength, rest.length()))
            pieces.addElement(rest.substring(0, index));

        // A trailing empty piece is not added, so "a," gives ["a"] and "," gives a zero-length
        // array.
        if(rest.length() != 0)
            pieces.addElement(rest);
        int count = pieces.size();
        String result[] = new String[count];
        for(int i = 0; i < count; i++)
        {
            result[i] = (String)pieces.elementAt(i);
        }

        pieces.removeAllElements();
        pieces = null;
        return result;
    }

    /**
     * In MIDP, anchor 0 is treated as TOP|LEFT, so (x, y) is the text's top-left corner. The same
     * holds for the other drawString calls here.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int color)
    {
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * The shadow is drawn one pixel down-right in the shadow colour and is skipped when it matches the text
     * colour.
     */
    public static void drawShadowText(Graphics graphics, String text, int x, int y, int color, int shadowColor)
    {
        if(shadowColor != color)
        {
            graphics.setColor(shadowColor);
            graphics.drawString(text, x + 1, y + 1, 0);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * width is passed twice, as the width and as the strip width, so the cached strip is always wide
     * enough for the panel. With fillOnly set, only the fill is drawn and no border.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean fillOnly)
    {
        // Colour 0 makes drawTiledBar use the normal strip cache.
        drawTiledBar(graphics, x, y, width, height, width, 0);
        if(fillOnly)
            return;
        // Four rectangles, each inset by one pixel and two pixels narrower than the last, form the
        // frame. The innermost one is drawn in colour 0, which is black.
        graphics.setColor(4865084);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(2367511);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(8215100);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(0);
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Only colour 0, 3948871 and 11318711 draw anything. Any other color returns right after
     * saveClip, leaving the clip narrowed and not restored. stripWidth is the width the cached strip must
     * reach.
     */
    public static void drawTiledBar(Graphics graphics, int x, int y, int width, int height, int stripWidth, int color)
    {
        // Clears nothing first: the translucent strip is drawn over whatever is already on screen.
        if(useImageFill)
        {
            saveClip(graphics);
            graphics.setClip(x, y, width, height);
            Image image = null;
            switch(color)
            {
            default:
                return;

            case 3948871: 
            case 0:
                // Colour 0 is folded into 3948871, so both share barImageNormal and the same tint.
                color = 3948871;
                image = barImageNormal;
                break;

            case 11318711: 
                image = barImageHighlight;
                break;
            }
            // the translucent strip is cached per colour and rebuilt when too narrow
            if(image == null || image.getWidth() < stripWidth)
            {
                // The new strip is stripWidth wide and 5 rows tall. A later, narrower request
                // reuses it, and a wider request replaces it.
                image = createTintImage(stripWidth, 5, 7, color);
                if(color == 3948871)
                    barImageNormal = image;
                else
                if(color == 11318711)
                    barImageHighlight = image;
            }
            // The 5-pixel strip is stamped every 5 rows, and the clip set above trims the last
            // stamp to the height.
            for(int offset = 0; offset < height; offset += 5)
                try
                {
                    // For example, height 12 stamps at offsets 0, 5 and 10. An exception from one
                    // stamp is swallowed, and the loop goes on with the next.
                    Sprite.drawRegion(graphics, image, 0, 0, width, image.getHeight(), 0, x, y + offset, Graphics.TOP | Graphics.LEFT);
                }
                catch(Exception _ex) { }

            restoreClip(graphics);
        } else
        {
            // This fallback fills solid black through fillColorRect and so leaves a full-screen
            // clip.
            fillColorRect(graphics, x, y, width, height, 0);
        }
    }

    /**
     * opacity is a level clamped to 0..10 and scaled to alpha. For example opacity = 7 gives 7*255/10
     * = 178. A color of -1 means white.
     */
    private static final Image createTintImage(int width, int height, int opacity, int color)
    {
        if(opacity < 0)
            opacity = 0;
        else
        if(opacity > 10)
            opacity = 10;
        // Every pixel gets the same ARGB value, so the image is a flat translucent tint.
        int pixels[] = new int[width * height];
        int argb = (opacity * 255) / 10;
        argb = (argb << 24) + 0xffffff;
        // AND-ing with 0xff000000|color keeps the alpha and replaces the white RGB with color.
        if(color != -1)
            argb &= 0xff000000 | color;
        for(int i = 0; i < pixels.length; i++)
        {
            // -1 has every bit set, so after the AND each pixel equals argb.
            pixels[i] = -1;
            pixels[i] &= argb;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * bits is a packed 1-bit map, width bits per row, and bit set means black. The output is
     * (2 * width)x(2 * height) and is also stored in mapImage, which drawMiniMap uses as the map background. opacity
     * is clamped here but never used after.
     */
    public static final Image createBitmapImage(byte bits[], int width, int height, int opacity)
    {
        if(opacity < 0)
            opacity = 0;
        else
        if(opacity > 10)
            opacity = 10;
        // Each source bit becomes four output pixels, so the array is four times width * height.
        int pixels[] = new int[4 * (width * height)];
        int black = -16777216;
        // every bit becomes a 2x2 block of pixels
        for(int bit = width * height - 1; bit >= 0; bit--)
        {
            int column = bit % width;
            int row = bit / width;
            // For example, with width = 10, bit 23 lies at row 2, column 3, and its block starts at
            // 2*2*20 + 6 = 86 in the doubled image.
            int offset = row * 2 * (width * 2) + column * 2;
            int argb = black;
            // bits must hold at least (width * height + 7) / 8 bytes. Within each byte the bit
            // order is set by Tile.BIT_TABLE. A clear bit becomes opaque 0xFFAAAAAA, and a set bit
            // stays opaque black.
            if((bits[bit / 8] & Tile.BIT_TABLE[bit % 8]) == 0)
                argb |= 0xaaaaaa;
            pixels[offset] = argb;
            pixels[offset + 1] = argb;
            pixels[offset + width * 2] = argb;
            pixels[offset + 1 + width * 2] = argb;
        }

        // Each call replaces the shared mapImage, which drawMiniMap then scrolls.
        mapImage = Image.createRGBImage(pixels, width * 2, height * 2, true);
        return mapImage;
    }

    /**
     * Alpha grows with distance from the bottom-right corner, scaled by 1.3 and capped at 255, so
     * pixels near the top-left become fully opaque color.
     */
    public static final Image createShadowImage(int width, int height, int color)
    {
        try
        {
            // Masking to 24 bits means the alpha comes only from the value computed below.
            color &= 0xffffff;
            int pixels[] = new int[width * height];
            // width and height must not both be 0, or the division below is by zero,
            // which is caught and gives null.
            int diagonal = (int)Math.sqrt(width * width + height * height);
            for(int y = height - 1; y >= 0; y--)
            {
                for(int x = width - 1; x >= 0; x--)
                {
                    // The distance is measured from (width, height), just outside the bottom-right
                    // pixel. For example, with width 3 and height 4 the diagonal is 5. Pixel (0,0)
                    // is at distance 5, giving 5*255*13/50 = 331, capped to 255. Pixel (2,3) is at
                    // distance 1, giving 66.
                    int alpha = (int)Math.sqrt((x - width) * (x - width) + (y - height) * (y - height));
                    if(alpha > diagonal)
                        alpha = diagonal;
                    alpha = (alpha * 255 * 13) / (diagonal * 10);
                    if(alpha > 255)
                        alpha = 255;
                    pixels[y * width + x] = (alpha << 24) + color;
                }

            }

            return Image.createRGBImage(pixels, width, height, true);
        }
        catch(Exception _ex) { }
        return null;
    }

    /**
     * Linear RGB blend of the two colours at the given step out of steps, and alpha is dropped. For example
     * blendColor(0x000000, 0xFF0000, 1, 2) gives 0x7F0000.
     */
    public static int blendColor(int from, int to, int step, int steps)
    {
        // The step is clamped at both ends, so step 0 or less returns from and step steps or more
        // returns to, each with its alpha kept.
        if(step >= steps)
            return to;
        if(step <= 0)
            return from;
        int fromRed = from & 0xff0000;
        int fromGreen = from & 0xff00;
        int fromBlue = from & 0xff;
        // Each channel is masked after the add so a negative difference cannot borrow into the
        // next channel.
        return fromRed + ((to & 0xff0000) - fromRed) * step / steps & 0xff0000 | fromGreen + ((to & 0xff00) - fromGreen) * step / steps & 0xff00 | fromBlue + ((to & 0xff) - fromBlue) * step / steps;
    }

    public static String readUtf8String(InputStream stream, int length)
    {
        // A length of 0 or less returns "" without touching the stream. One read() may fill only
        // part of the array, with the rest left zero. A null stream or any other exception gives
        // null.
        if(length <= 0)
            return "";
        byte data[] = new byte[length];
        try
        {
            stream.read(data, 0, length);
            String text = new String(data, "UTF-8");
            data = null;
            return text;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * Big-endian order: the most significant byte goes to buffer[offset].
     */
    public static void writeInt(byte buffer[], int offset, int value)
    {
        // For example, 0x12345678 is written as the bytes 0x12, 0x34, 0x56, 0x78.
        buffer[offset] = (byte)((value & 0xff000000) >> 24);
        buffer[offset + 1] = (byte)((value & 0xff0000) >> 16);
        buffer[offset + 2] = (byte)((value & 0xff00) >> 8);
        buffer[offset + 3] = (byte)(value & 0xff);
    }

    public static int readInt(byte buffer[], int offset)
    {
        // Masking each byte with 0xff stops sign extension. For example, the bytes FF 00 00 01
        // give 0xFF000001, which is -16777215.
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    public static short readShort(byte buffer[], int offset)
    {
        // The result is signed. For example, bytes FF FE give -2, which toUnsignedShort turns into
        // 65534, as readBytes does for 2-byte headers.
        return (short)((buffer[offset] & 0xff) << 8 | buffer[offset + 1] & 0xff);
    }

    public static void writeShort(byte buffer[], int offset, short value)
    {
        // This is the inverse of readShort and writes the high byte first.
        buffer[offset] = (byte)((value & 0xff00) >> 8);
        buffer[offset + 1] = (byte)(value & 0xff);
    }

    public static int crc32(byte data[], int offset, int length)
    {
        // The register starts with all bits set.
        int crc = -1;
        // The 256-entry table is built on the first call and kept in the public static crcTable
        // for later calls.
        if(crcTable == null)
        {
            crcTable = new int[256];
            for(int i = 0; i < 256; i++)
            {
                int entry = i;
                for(int j = 0; j < 8; j++)
                    if((entry & 1) == 1)
                        entry = 0xedb88320 ^ entry >>> 1;
                    else
                        entry >>>= 1;

                crcTable[i] = entry;
            }

        }
        for(int i = offset; i < length + offset; i++)
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;

        return crc;
    }

    public static int randomInt(int bound)
    {
        // The shift pair clears the sign bit, so the result is 0..bound-1. bound must be positive, because
        // 0 throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    public static void sendReport(String s, String s1)
    {
        try
        {
            // The two strings are joined as "s|s1" and written as record 1 of
            // GameStrings.registerRecordName. Each call replaces the earlier text there, and any
            // failure is silently ignored.
            s = (new StringBuffer()).append(s).append("|").append(s1).toString();
            RecordStoreUtil.writeString(GameStrings.registerRecordName, 1, s);
        }
        catch(Exception _ex) { }
    }

    public static void saveLogin(int i, String account, String password, String s2, String s3)
    {
        try
        {
            // A null or empty last field is stored as "test", so that slot is never empty in the
            // saved text.
            if(s3 == null || s3.equals(""))
                s3 = "test";
            // The format is i|account|password|0|0|s2|s3. The same text is saved twice, once at index 1 and
            // once keyed by account.
            String record = (new StringBuffer()).append(i).append("|").append(account).append("|").append(password).append("|").append(0).append("|").append(0).append("|").append(s2).append("|").append(s3).toString();
            RecordStoreUtil.writeString(GameStrings.loginRecordName, 1, record);
            RecordStoreUtil.addKeyedRecord(GameStrings.loginSRecordName, account, record);
        }
        catch(Exception _ex) { }
    }

    public static int toUnsignedByte(int value)
    {
        // This maps a byte value to 0..255. For example, -1 gives 255 and -128 gives 128. Inputs
        // below -256 stay negative.
        if(value < 0)
            return 256 + value;
        else
            return value;
    }

    public static int toUnsignedShort(int value)
    {
        // For example, -2 gives 65534. Inputs from -32768 to -1 map into 32768..65535.
        if(value < 0)
            return 65536 + value;
        else
            return value;
    }

    public static boolean isNumericId(String id)
    {
        try
        {
            // An empty id is rejected. Up to 18 characters are parsed as a whole by
            // Long.parseLong, so "123" and "-5" pass and "12a" fails.
            if(id.length() == 0)
                return false;
            if(id.length() > 18)
            {
                // A longer id is checked as two pieces, characters 0 to 16 and characters 18
                // onward. Each piece must parse as a long.
                Long.parseLong(id.substring(0, 17));
                Long.parseLong(id.substring(18, id.length()));
            } else
            {
                Long.parseLong(id);
            }
            return true;
        }
        catch(Exception _ex)
        {
            return false;
        }
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int value, int total, int color, 
            int backColor, boolean framed)
    {
        // With framed set, the whole track is first filled in backColor, one pixel inside (x, y).
        if(framed)
            fillColorRect(graphics, x + 1, y + 1, width, height - 1, backColor);
        // A zero total becomes 1 so the division below can't fail. The value is then capped at
        // total, so the bar never overflows its width.
        if(total == 0)
            total = 1;
        if(value >= total)
            value = total;
        // For example, width 100, value 30 and total 120 give a fill 25 pixels wide. fillColorRect
        // leaves the clip at full screen.
        fillColorRect(graphics, x + 1, y + 1, (width * value) / total, height - 1, color);
        if(framed)
        {
            graphics.setColor(0);
            // The frame is width+1 wide, so the fill, which runs from x+1 to x+width, sits inside
            // it.
            graphics.drawRect(x, y, width + 1, height);
        }
    }

    public static void drawSliderBar(Graphics graphics, int x, int y, int width, int value)
    {
        // The shared scrollBar is reconfigured on every call, so its size, position and value are
        // those of the last slider drawn. The y argument is moved up 7 pixels before placement.
        y -= 7;
        scrollBar.setSize(width, 0);
        scrollBar.setPosition(x, y);
        scrollBar.setValue(value);
        scrollBar.paint(graphics);
    }

    public static String getStarLabel(long id)
    {
        // The grade is the fifth digit from the right of the value Registration.toUnsigned
        // returns. For example, 1234567 / 10000 = 123, and 123 % 10 = 3, which falls to the
        // default and gives "*1". Grades 9, 8, 7, 6 and 5 give "*5", "*7", "*4", "*3" and "*0".
        long grade = (Registration.toUnsigned((int)id) / 10000L) % 10L;
        String star = "*";
        if(grade == 9L)
            return (new StringBuffer()).append(star).append("5").toString();
        if(grade == 8L)
            return (new StringBuffer()).append(star).append("7").toString();
        if(grade == 7L)
            return (new StringBuffer()).append(star).append("4").toString();
        if(grade == 6L)
            return (new StringBuffer()).append(star).append("3").toString();
        if(grade == 5L)
            return (new StringBuffer()).append(star).append("0").toString();
        else
            return (new StringBuffer()).append(star).append("1").toString();
    }

    public static int getStarColor(long id)
    {
        // The same grade digit as getStarLabel picks the palette slot: 9→5, 8→7, 7→4, 6→3, 5→0,
        // and any other grade → 10.
        long grade = (Registration.toUnsigned((int)id) / 10000L) % 10L;
        if(grade == 9L)
            return GameStrings.colorPalette[5];
        if(grade == 8L)
            return GameStrings.colorPalette[7];
        if(grade == 7L)
            return GameStrings.colorPalette[4];
        if(grade == 6L)
            return GameStrings.colorPalette[3];
        if(grade == 5L)
            return GameStrings.colorPalette[0];
        else
            return GameStrings.colorPalette[10];
    }

    public static StringBuffer appendString(StringBuffer buffer, String text)
    {
        // A null buffer is replaced by a new one, so callers must keep the returned buffer rather
        // than the one they passed.
        if(buffer == null)
            buffer = new StringBuffer();
        buffer.append(text);
        return buffer;
    }

    public static StringBuffer appendLong(StringBuffer buffer, long value)
    {
        if(buffer == null)
            buffer = new StringBuffer();
        buffer.append(value);
        return buffer;
    }

    public static void drawTitleBar(Graphics graphics, String title, int x, int y, int width, int l, int i1)
    {
        // A null or empty title draws nothing and doesn't touch the clip.
        if(title == null || title.equals(""))
            return;
        saveClip(graphics);
        graphics.setColor(6724497);
        // The bar is a fixed 24 pixels tall whatever the caller's height.
        graphics.fillRect(x, y, width, 24);
        buttonSprites[5].draw(graphics, x, y, 0);
        buttonSprites[5].draw(graphics, (x + width) - 77, y, 2);
        buttonSprites[4].draw(graphics, x + ((width - 118) >> 1), y, 0);
        // The text is centred horizontally by its width. For example, with fontHeight 16 and
        // lineHeight 16 the vertical offset is (24 - 16 + 16) / 2 = 12.
        drawShadowText(graphics, title, x + (width - GameStrings.baseFont.stringWidth(title)) / 2, y + (24 - GameStrings.fontHeight + lineHeight) / 2, 0xffffff, 0);
        restoreClip(graphics);
    }

    public static void drawDialogButtons(Graphics graphics, int x, int y, int width, int height)
    {
        // Two buttons sit at the bottom of a box of the given height: actionLabels[6] on the left,
        // actionLabels[1] on the right. Both use one offset, measured from label 1.
        int buttonY = (y + height) - buttonHeight;
        // For example, with buttonHeight 25, fontHeight 16 and lineHeight 16, the text sits (25 -
        // 16 + 16) / 2 = 12 pixels below buttonY.
        int textY = buttonY + ((buttonHeight - GameStrings.fontHeight) + lineHeight) / 2;
        int textOffset = (buttonWidth - GameStrings.baseFont.stringWidth(GameStrings.actionLabels[1])) / 2;
        // Both buttons use the normal, unhighlighted tint, and drawTiledBar puts back the clip it
        // narrowed.
        drawButton(graphics, x, buttonY, buttonWidth, buttonHeight, false);
        drawButton(graphics, (x + width) - buttonWidth, buttonY, buttonWidth, buttonHeight, false);
        graphics.setColor(0xffffff);
        graphics.drawString(GameStrings.actionLabels[6], x + textOffset, textY, 0);
        graphics.drawString(GameStrings.actionLabels[1], ((x + width) - buttonWidth) + textOffset, textY, 0);
    }

    public static void drawScrollIndicator(Graphics graphics, int i, int j, int k)
    {
        // Nothing is drawn when j is at least k. Otherwise l = j*j/k, so j 50 and k 100 give 25.
        if(j >= k)
            return;
        int l = (j * j) / k;
        graphics.setColor(0xffffff);
        // Sprite 3 is drawn at j+27 with transform 0 when i > 0, and at j+39 with transform 3 when
        // i + l < j. Both are centred on an 18-pixel width. The method ends with a full-screen
        // clip.
        if(i > 0)
            buttonSprites[3].draw(graphics, (GameScreen.screenWidth - 18) / 2, j + 27, 0);
        if(i + l < j)
            buttonSprites[3].draw(graphics, (GameScreen.screenWidth - 18) / 2, j + 39, 3);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawArrows(Graphics graphics, int x, int y)
    {
        // Frame 12 is drawn twice, at x+30 with transform 0 and at x-39 with transform 3. Frames
        // 10 and 11 follow at x-29 and x+20. The sprite is left on frame 11.
        buttonSprites[1].setFrame(12);
        buttonSprites[1].draw(graphics, x + 30, y, 0);
        buttonSprites[1].draw(graphics, (x - 30) + -9, y, 3);
        buttonSprites[1].setFrame(10);
        buttonSprites[1].draw(graphics, x - 30 + 1, y, 0);
        buttonSprites[1].setFrame(11);
        buttonSprites[1].draw(graphics, x + 20, y, 0);
    }

    public static void initButtonSprites()
    {
        // The method runs once: after the first call, later calls return without rebuilding the
        // table.
        if(buttonSprites != null)
            return;
        // Only slots 1 to 5 and 10 to 14 are filled. Slots 0 and 6 to 9 stay null, so passing
        // those indices to drawSpriteButton or drawSpriteStrip fails.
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

    public static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int lightColor, int darkColor)
    {
        // The interior is filled one pixel in through fillColorRect, which leaves the clip at full
        // screen.
        fillColorRect(graphics, x + 1, y + 1, width - 2, height - 2, fillColor);
        graphics.setColor(lightColor);
        // lightColor draws the top and left edges and darkColor the right and bottom, each edge
        // stopping short of the corners the other colour owns.
        graphics.drawLine(x, y, (x + width) - 2, y);
        graphics.drawLine(x, y + 1, x, (y + height) - 2);
        graphics.setColor(darkColor);
        graphics.drawLine((x + width) - 1, y + 1, (x + width) - 1, (y + height) - 1);
        graphics.drawLine(x + 1, (y + height) - 1, (x + width) - 1, (y + height) - 1);
    }

    public static void drawSpriteButton(Graphics graphics, int x, int y, int width, int index, boolean pressed)
    {
        // Frame 1 is the pressed look and frame 0 the normal one. The strip is always 26 pixels
        // tall.
        if(pressed)
            buttonSprites[index].setFrame(1);
        else
            buttonSprites[index].setFrame(0);
        drawSpriteStrip(graphics, index, x, y, width, 26);
    }

    public static void drawStripedBar(Graphics graphics, int x, int y, int width, int height)
    {
        // For example, height 20 gives half 10: a 2-row band at y, an 8-row band from y+2, a line
        // at y+10 and a 9-row band from y+11. With an odd height the last row is not drawn.
        int half = height >> 1;
        graphics.setColor(6005396);
        graphics.fillRect(x, y, width, 2);
        graphics.setColor(5149571);
        graphics.fillRect(x, y + 2, width, half - 2);
        graphics.setColor(4622201);
        graphics.drawLine(x, y + half, x + width, y + half);
        graphics.setColor(3502174);
        graphics.fillRect(x, y + half + 1, width, half - 1);
    }

    public static void drawHighlightBox(Graphics graphics, int x, int y, int width, int height, boolean selected)
    {
        // When selected is false nothing is drawn, so the caller's background shows through.
        if(selected)
        {
            graphics.setColor(3234384);
            graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
            graphics.setColor(1913133);
            graphics.fillRect(x + 1, y + 1, 2, height - 1);
            graphics.fillRect(x + 1, y + 1, width - 1, 2);
            graphics.setColor(4356718);
            graphics.drawRect(x, y, width, height);
        }
    }

    public static void drawButton(Graphics graphics, int x, int y, int width, int height, boolean highlighted)
    {
        // The highlight flag only picks which cached tint drawTiledBar uses, and the four frame
        // rectangles are the same either way.
        if(highlighted)
            drawTiledBar(graphics, x, y, width, height, width, 11318711);
        else
            drawTiledBar(graphics, x, y, width, height, width, 3948871);
        graphics.setColor(3101011);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(9413278);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(3623243);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(9145227);
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    public static void drawSpriteStrip(Graphics graphics, int index, int x, int y, int width, int height)
    {
        // Each cap gets half the width plus one, so the two halves overlap by a pixel when width is
        // even.
        int capWidth = width / 2 + 1;
        // The saved clip is never restored here, because the method ends with resetClip, so any
        // clip the caller had is lost.
        saveClip(graphics);
        // left cap, mirrored right cap, then the middle is tiled from the sprite's inner part
        graphics.setClip(x, y, capWidth, height);
        buttonSprites[index].draw(graphics, x, y, 0);
        graphics.setClip(x + capWidth, y, capWidth, height);
        // The mirrored copy is placed so its far edge lands at x + 2*capWidth, the right end of
        // the second clip.
        buttonSprites[index].draw(graphics, ((x + capWidth) + capWidth) - buttonSprites[index].getWidth(), y, 2);
        int tileWidth = buttonSprites[index].getWidth();
        // The middle is tiled only when the width exceeds two full sprite widths. For example, a
        // 16-pixel sprite with width 40 leaves 8 pixels to fill.
        int middleWidth = width - 2 * tileWidth;
        if(middleWidth > 0)
        {
            int spriteHeight = buttonSprites[index].getHeight();
            int spriteWidth = tileWidth;
            graphics.setClip(x + spriteWidth, y, middleWidth + 5, height);
            // Tiles come from source column 11 onward, so each is the sprite width less 11. The
            // sprite must be wider than 11 pixels, or the loop below never advances.
            tileWidth -= 11;
            for(int offset = 0; offset < middleWidth; offset += tileWidth)
                buttonSprites[index].drawRegion(graphics, 11, 0, tileWidth, spriteHeight, 0, x + spriteWidth + offset, y);

        }
        resetClip(graphics);
    }

    public static void drawOutline(Graphics graphics, int x, int y, int width, int height, int color)
    {
        // drawRect covers width+1 by height+1 pixels and leaves the clip as it is.
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public static void drawWhiteFrame(Graphics graphics, int x, int y, int width, int height)
    {
        // The clip is one pixel larger than width and height so the right and bottom edges of
        // drawRect are visible. The method then resets to a full-screen clip.
        graphics.setClip(x, y, width + 1, height + 1);
        drawOutline(graphics, x, y, width, height, 0xffffff);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawGlowFrame(Graphics graphics, int x, int y, int width, int height, int i1)
    {
        // The clip is left set to the frame area, so later drawing by the caller is confined to it
        // until the clip is reset.
        graphics.setClip(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(7385022);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(11655903);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    public static void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color)
    {
        // The clip is set to the fill area and then reset to the full screen, so any clip the
        // caller had is lost.
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static int drawMiniMap(Graphics graphics, Vector markers)
    {
        // The panel is 57 pixels wide at the screen's right edge. Every position below is relative
        // to the panel's top-left corner.
        int panelWidth = 57;
        byte statusY = 90;
        byte mapX = 5;
        byte mapY = 14;
        byte mapWidth = 48;
        byte mapHeight = 39;
        byte nameX = 5;
        byte nameY = 59;
        byte nameWidth = 48;
        byte nameHeight = 16;
        // With the map hidden, or with no markers, only the status row is drawn at the top, at y
        // 0. Modes other than 3 plot Entity.iconCache, yet they still need markers to be
        // non-empty.
        if(mapMode == 0 || markers == null || markers.size() == 0)
            return drawStatusBar(graphics, panelWidth, GameScreen.screenWidth - panelWidth, 0);
        // The first translate cancels any existing translation, so the second puts the origin
        // exactly at the panel's left edge.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(GameScreen.screenWidth - panelWidth, 0);
        int count = markers.size();
        // Mode 3 plots each entry of markers on a plain bar, with value 3 as its type. Other modes
        // scroll the mapImage at double scale and plot the markers in Entity.iconCache.
        if(mapMode == 3)
        {
            // Mode 3 has no map image: a plain tinted bar fills the map box and markers are
            // plotted straight onto it.
            drawTiledBar(graphics, mapX, mapY, mapWidth, mapHeight, mapWidth, 0);
            for(int i = count - 1; i >= 0; i--)
            {
                Value marker[] = (Value[])markers.elementAt(i);
                // A marker is drawn only if its shifted point lies inside the map box, edges
                // included.
                int markerX = marker[1].getIntValue() + mapX - 2;
                int markerY = marker[2].getIntValue() + mapY - 2;
                if(markerX >= mapX && markerX <= mapX + mapWidth && markerY >= mapY && markerY <= mapY + mapHeight)
                    drawMarker(graphics, marker[3].getIntValue(), markerX, markerY);
            }

        } else
        if(mapMode != 0)
        {
            World world = World.getInstance();
            // mapImage holds two pixels per tile, so the scroll is twice the tile index of the
            // view. For example, viewX 160 with tileWidth 16 gives scrollX 20.
            int scrollX = 2 * (world.viewX / World.tileWidth);
            int scrollY = 2 * (world.viewY / World.tileHeight);
            // The scroll is capped so the image's far edge doesn't pass the box. For example, a
            // 100-pixel-wide mapImage allows at most 52.
            int maxScrollX = mapImage.getWidth() - mapWidth;
            int maxScrollY = mapImage.getHeight() - mapHeight;
            if(scrollX > maxScrollX)
                scrollX = maxScrollX;
            if(scrollY > maxScrollY)
                scrollY = maxScrollY;
            graphics.setClip(mapX, mapY, mapWidth, mapHeight);
            graphics.drawImage(mapImage, mapX - scrollX, mapY - scrollY, 0);
            Enumeration enumeration = Entity.iconCache.elements();
            while(enumeration.hasMoreElements()) 
            {
                Value marker[] = (Value[])enumeration.nextElement();
                int markerX = marker[1].getIntValue() + mapX - scrollX;
                int markerY = marker[2].getIntValue() + mapY - scrollY;
                if(markerX >= mapX && markerX <= mapX + mapWidth && markerY >= mapY && markerY <= mapY + mapHeight)
                    drawMarker(graphics, marker[0].getIntValue(), markerX, markerY);
            }
        }
        // The clip is opened before the frame image is drawn over the map area.
        if(mapMode != 0)
        {
            resetClip(graphics);
            GameScreen2.getInstance().frameImage.draw(graphics, 0, 0, 0);
        }
        String mapName = World.getInstance().mapName;
        drawTiledBar(graphics, nameX, nameY, nameWidth, nameHeight, nameWidth, 0);
        int textWidth = GameStrings.baseFont.stringWidth(mapName);
        // the map name scrolls from right to left and wraps around
        textScrollX -= 2;
        if(textScrollX < nameX - textWidth)
            textScrollX = 53;
        graphics.setClip(nameX, nameY, nameWidth, nameHeight);
        drawShadowText(graphics, mapName, textScrollX, nameY, 0xffffff, 0);
        GameScreen2.cellXLabel.paint(graphics);
        GameScreen2.cellYLabel.paint(graphics);
        // The translation is cleared, so drawStatusBar below works in screen coordinates with x at
        // screenWidth - 57 and y 90.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        return drawStatusBar(graphics, panelWidth, GameScreen.screenWidth - panelWidth, statusY);
    }

    /**
     * Returns the y just past the row, 14 pixels down. A header bar y other than -1 replaces y.
     */
    private static int drawStatusBar(Graphics graphics, int width, int x, int y)
    {
        resetClip(graphics);
        int headerY = drawHeaderBar(graphics, width, y);
        if(headerY != -1)
            y = headerY;
        // The score and money icons start at x and at x + width/2, and each number is drawn 15
        // pixels to the right of its icon. For example, with width 57 the money figure starts 43
        // pixels in.
        scoreIcon.draw(graphics, x, y, 0);
        drawShadowText(graphics, (new StringBuffer()).append("").append(Castle.score).toString(), 15 + x, y, GameStrings.colorPalette[2], 0);
        moneyIcon.draw(graphics, x + (width >> 1), y, 0);
        drawShadowText(graphics, (new StringBuffer()).append("").append(Castle.money).toString(), (width >> 1) + 15 + x, y, GameStrings.colorPalette[8], 0);
        return y + 14;
    }

    private static int drawHeaderBar(Graphics graphics, int i, int y)
    {
        // The Hud2 bar is drawn across the full screen width, and its return value goes back
        // unchanged for drawStatusBar to check against -1.
        return Hud2.getInstance().draw(graphics, GameScreen.screenWidth, y);
    }

    private static void drawMarker(Graphics graphics, int type, int x, int y)
    {
        // An 8x9 clip around the point bounds every marker style, including the image slices
        // below. The clip is left in place when the method returns.
        graphics.setClip(x - 3, y - 4, 8, 9);
        switch(type)
        {
        case -6:
            // Types -6, -5 and -4 are skipped in mode 1. Types -3 and 0 are drawn in every mode.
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
            graphics.fillRect(x, y, 4, 4);
            return;

        case -1:
            graphics.setColor(GameStrings.colorPalette[6]);
            graphics.fillRect(x, y, 4, 4);
            return;

        case 0:
            graphics.setColor(GameStrings.colorPalette[0]);
            break;

        default:
            // For types 2, 3, 4 and 7, digitImages[1] is shifted left so that a different slice
            // falls inside the 8-pixel clip. For example, type 2 shows image columns 105 to 112.
            // Any other positive type draws nothing.
            switch(type)
            {
            case 2:
                DigitLabel.digitImages[1].draw(graphics, x - 105 - 3, y - 4, 0);
                break;

            case 3:
                DigitLabel.digitImages[1].draw(graphics, x - 91 - 3, y - 4, 0);
                break;

            case 4:
                DigitLabel.digitImages[1].draw(graphics, x - 98 - 3, y - 4, 0);
                break;

            case 7:
                DigitLabel.digitImages[1].draw(graphics, x - 112 - 3, y - 4, 0);
                break;

            default:
                break;
            }
            return;
        }
        // Squares are 2x2 in mode 3 and 3x3 in the scrolled map modes. Types -2 and -1 draw their
        // own 4x4 squares and return earlier.
        if(mapMode == 3)
            graphics.fillRect(x, y, 2, 2);
        else
            graphics.fillRect(x, y, 3, 3);
    }

    /**
     * This copies count values starting at index start; the range must fit in the table, or elementAt
     * throws.
     */
    public static Value[] sliceValues(int count, int start, ValueTable table)
    {
        // The table's values Vector is read directly, so the slice shares the same Value objects
        // with no copying.
        Value values[] = new Value[count];
        for(int i = 0; i < count; i++)
            values[i] = (Value)table.values.elementAt(i + start);

        return values;
    }

    public static Value[] sliceValuesFromVector(int count, int start, Vector source)
    {
        // As in sliceValues, the start + count range must lie inside the source, or elementAt
        // throws.
        Value values[] = new Value[count];
        for(int i = 0; i < count; i++)
            values[i] = (Value)source.elementAt(i + start);

        return values;
    }

    /**
     * Adds rowCount rows of rowLength items each, taken consecutively from offset start.
     */
    public static Vector appendValueRows(int rowCount, int rowLength, int start, Vector source, Vector target)
    {
        // For example, rowCount 2, rowLength 3 and start 1 append the source items 1-3 and 4-6 as
        // two Value arrays.
        for(int i = 0; i < rowCount; i++)
            target.addElement(sliceValuesFromVector(rowLength, start + i * rowLength, source));

        return target;
    }

    public static Vector appendElements(int count, int start, Vector source, Vector target)
    {
        // The elements themselves are added, not copies, and target is returned for chaining.
        for(int i = 0; i < count; i++)
            target.addElement(source.elementAt(i + start));

        return target;
    }

    /**
     * An empty target would make indexOf return 0 forever.
     */
    public static String replaceAll(String text, String target, String replacement)
    {
        StringBuffer buffer = null;
        // The buffer starts empty, so a text with no match comes back equal to the input. For
        // example, replaceAll("a-b-c", "-", "+") gives "a+b+c".
        buffer = appendString(buffer, "");
        do
        {
            int index = text.indexOf(target);
            if(index == -1)
                break;
            buffer = appendString(buffer, text.substring(0, index));
            buffer = appendString(buffer, replacement);
            text = text.substring(index + target.length(), text.length());
        } while(true);
        if(text.length() > 0)
            buffer = appendString(buffer, text);
        return buffer.toString();
    }

    // "$n" inserts the player's name, "$s<a,b>" picks a or b by a player attribute,
    // "$m<x,y,z[,text]>" adds a map marker to the vector and produces no text
    public static String expandTemplate(String template, Vector markers)
    {
        StringBuffer buffer = new StringBuffer();
        // start marks the first character of literal text not yet copied into the buffer.
        int start = 0;
        for(int j = 0; j < template.length(); j++)
        {
            // A '$' must be followed by another character, or charAt(j + 1) throws. After '$' with
            // any letter other than n, s or m, start stays on the '$', so the two characters are
            // later copied as literal text.
            if(template.charAt(j) == '$')
            {
                buffer.append(template.substring(start, j));
                start = j;
                if(template.charAt(j + 1) == 'n')
                {
                    buffer.append(Resources.player.getName());
                    // For example, in "Hi $n!" the '$' is at 3: "Hi " is flushed, the name is
                    // appended and start moves to 5, so "!" follows.
                    start += 2;
                } else
                if(template.charAt(j + 1) == 's' || template.charAt(j + 1) == 'm')
                {
                    // start is walked to the closing '>'. The fields begin at j + 3, just after
                    // "$s<" or "$m<". A missing '>' runs past the end and throws.
                    for(; template.charAt(start) != '>'; start++);
                    String fields[] = split(template.substring(j + 3, start), ",");
                    if(template.charAt(j + 1) == 's')
                    {
                        if(Entity.readFlag(Resources.player.getIntValue(3)) == 1)
                            buffer.append(fields[0]);
                        else
                            buffer.append(fields[1]);
                    } else
                    if(markers != null)
                    {
                        // The first three fields must parse as ints, or the exception escapes the
                        // method. A missing fourth field becomes the text "ABC".
                        Value marker[] = new Value[4];
                        for(int k = 0; k < 3; k++)
                            marker[k] = new IntValue(Integer.parseInt(fields[k]));

                        if(fields.length < 4)
                            marker[3] = new StringValue("ABC");
                        else
                            marker[3] = new StringValue(fields[3]);
                        markers.addElement(marker);
                    }
                    // j jumps to the '>' and start to the character after it, so the bracket text
                    // never reaches the output.
                    j = start;
                    start++;
                }
            } else
            if(j == template.length() - 1)
                buffer.append(template.substring(start, template.length()));
        }

        return buffer.toString();
    }

    public static String formatTime(int seconds)
    {
        StringBuffer buffer = new StringBuffer();
        // For example, 3725 seconds gives hours 1, minutes 2 and secs 5, which are formatted as
        // "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = (seconds % 3600) % 60;
        if(hours < 10)
            buffer.append(0);
        buffer.append(hours);
        buffer.append(":");
        if(minutes < 10)
            buffer.append(0);
        buffer.append(minutes);
        buffer.append(":");
        if(secs < 10)
            buffer.append(0);
        buffer.append(secs);
        return buffer.toString();
    }

    public static void drawPanelItem(int sequence, int x, int y, Graphics graphics)
    {
        // The shared Resources.goldSprite is switched to the given sequence and drawn at once, so
        // the sequence stays set for later users of that sprite.
        Resources.goldSprite.setSequenceKeepFrame(sequence);
        Resources.goldSprite.paint(x, y, graphics);
    }

    public static void drawSpriteAt(Allocation allocation, int frame, int x, int y, Graphics graphics)
    {
        // A frame of -1 keeps the frame the allocation already shows.
        if(frame != -1)
            allocation.setFrame(frame);
        allocation.draw(graphics, x, y, 0);
    }

    public static void drawWidgetAt(Sprite sprite, int sequence, int x, int y, Graphics graphics)
    {
        // A sequence of -1 keeps the current sequence. update(-1) is called after every paint.
        if(sequence != -1)
            sprite.setSequenceKeepFrame(sequence);
        sprite.paint(x, y, graphics);
        sprite.update(-1);
    }

    /**
     * Renders the text black on white and finds the first and last non-white pixels. It sets
     * GameStrings.lineHeight to the inked span in rows and returns the blank rows below less
     * those above, the shift that centres the ink.
     */
    public static int measureTextBounds(Font font, String text)
    {
        int width = font.stringWidth(text);
        int height = font.getHeight();
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setFont(GameStrings.baseFont);
        fillColorRect(graphics, 0, 0, width, height, 0xffffff);
        graphics.setColor(0);
        graphics.drawString(text, 0, 0, 0);
        int pixels[] = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int count = pixels.length;
        int first = 0;
        int last = count - 1;
        // first and last pixel that is not white
        for(; first < count && pixels[first] == -1; first++);
        // The last > 0 bound leaves index 0 unchecked, so an all-white image ends with last at 0.
        for(; last > 0 && last < count && pixels[last] == -1; last--);
        image = null;
        pixels = null;
        System.gc();
        // For example, with width 10 and height 12, first 23 and last 95 give lineHeight 72 / 10 =
        // 7. The return value is (120 - 95) / 10 - 23 / 10 = 2 - 2 = 0.
        GameStrings.lineHeight = (last - first) / width;
        return (count - last) / width - first / width;
    }

    public static boolean isArrowKey(int keyCode)
    {
        // The key must equal one of the four codes held in GameStrings.keyCodeMap slots 2 to 5.
        if(keyCode == GameStrings.keyCodeMap[2] || keyCode == GameStrings.keyCodeMap[3] || keyCode == GameStrings.keyCodeMap[4] || keyCode == GameStrings.keyCodeMap[5])
            return true;
        else
            return false;
    }

    public static int bitMask(int bit)
    {
        // For example, bit 3 gives 8. Java uses only the low five bits of the shift count, so bit
        // 32 gives 1.
        return 1 << bit;
    }

    public static void xorBytes(byte data[], int offset, int length, byte mask)
    {
        // XOR with the same mask twice restores the bytes, so this both masks and unmasks in
        // place.
        for(int i = 0; i < length; i++)
            data[i + offset] = (byte)(data[i + offset] ^ mask);

    }

    // nearest-neighbour scaling
    public static Image scaleImage(Image image, int newWidth, int newHeight)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // When the size already matches, the same Image is returned and no copy is made.
        if(width == newWidth && height == newHeight)
            return image;
        int source[] = new int[width * height];
        image.getRGB(source, 0, width, 0, 0, width, height);
        int rowMap[] = new int[newHeight];
        int columnMap[] = new int[newWidth];
        int from = 0;
        int toRow = 0;
        int fromStep = 0;
        int toStep = 0;
        int toColumn = 0;
        // steps is the larger of the two heights, so both counters advance by at most one per step.
        // Source row indices go into rowMap.
        int steps = height <= newHeight ? newHeight : height;
        // For example, height 2 and newHeight 4 give steps 4 and fill rowMap with [0, 0, 1, 1].
        // Each source row is used twice.
        for(int i = 0; i <= steps; i++)
        {
            rowMap[toRow] = from;
            fromStep += height;
            toStep += newHeight;
            if(fromStep > steps)
            {
                fromStep -= steps;
                from++;
            }
            if(toStep > steps)
            {
                toStep -= steps;
                toRow++;
            }
        }

        from = 0;
        toColumn = 0;
        fromStep = 0;
        toStep = 0;
        steps = width <= newWidth ? newWidth : width;
        for(int i = 0; i <= steps; i++)
        {
            // The columns use the same stepping as the rows, so every output column holds the
            // source column it samples.
            columnMap[toColumn] = (short)from;
            fromStep += width;
            toStep += newWidth;
            if(fromStep > steps)
            {
                fromStep -= steps;
                from++;
            }
            if(toStep > steps)
            {
                toStep -= steps;
                toColumn++;
            }
        }

        int scaled[] = new int[newWidth * newHeight];
        int outOffset = 0;
        int inOffset = 0;
        int lastRow = -1;
        for(int row = 0; row < newHeight; row++)
        {
            // A repeated source row is copied from the output row above, so the first row always
            // takes the else branch since lastRow starts at -1.
            if(lastRow == rowMap[row])
            {
                // The output row above already holds this source row, so it is copied whole.
                System.arraycopy(scaled, outOffset - newWidth, scaled, outOffset, newWidth);
            } else
            {
                for(int x = 0; x < newWidth; x++)
                    scaled[x + outOffset] = source[inOffset + columnMap[x]];

                // inOffset moves forward by the number of source rows skipped since the previous one.
                inOffset += (rowMap[row] - lastRow) * width;
            }
            lastRow = rowMap[row];
            outOffset += newWidth;
        }

        columnMap = null;
        rowMap = null;
        source = null;
        System.gc();
        // The result keeps the source's alpha, because the pixels are copied as ARGB and
        // processAlpha is true.
        return Image.createRGBImage(scaled, newWidth, newHeight, true);
    }

    /**
     * The time is taken when the class is first loaded.
     */
    public static long startTime = System.currentTimeMillis();
    /**
     * This is captured from GameStrings.fontHeight at class load and used to centre text
     * vertically in title bars and dialog buttons.
     */
    public static int lineHeight = GameStrings.fontHeight;
    /**
     * These are the size drawDialogButtons gives each of its two buttons.
     */
    public static int buttonHeight = 25;
    public static int buttonWidth = 50;
    private static short clipX;
    private static short clipY;
    private static short clipWidth;
    private static short clipHeight;
    /**
     * These are the tinted strips drawTiledBar caches, one per supported colour. Each is rebuilt
     * wider on demand.
     */
    private static Image barImageNormal = null;
    private static Image barImageHighlight = null;
    /**
     * While true, drawTiledBar stamps tinted strips; otherwise it fills solid black.
     */
    private static boolean useImageFill = true;
    /**
     * createBitmapImage sets this field, and drawMiniMap scrolls it in map modes other than 0 and
     * 3.
     */
    public static Image mapImage = null;
    public static int crcTable[] = null;
    private static Random random = new Random();
    /**
     * drawSliderBar reuses and reconfigures this one instance on every call.
     */
    private static DigitLabel scrollBar = new DigitLabel(16, 7, 2, 8, 0);
    public static Allocation buttonSprites[];
    /**
     * This is the mini-map name's current x within the panel. It is kept between frames so the
     * text scrolls.
     */
    private static int textScrollX = 5;
    /**
     * Mode 0 hides the map, 3 plots markers on a plain bar, and other values scroll mapImage. Mode
     * 1 also hides marker types -6 to -4.
     */
    public static byte mapMode = 2;
    private static Allocation scoreIcon = new Allocation(6000);
    private static Allocation moneyIcon = new Allocation(6001);
    /**
     * This counts calls for blinking markers and wraps to 0 after 999999, so a type -2 marker is
     * hidden on every fourth call.
     */
    private static int blinkCounter = 0;
    public static final int screenScaleX;
    public static final int screenScaleY;

    static 
    {
        // These are screen-to-base ratios in ten-thousandths, taken once at class load. For
        // example, a screen 240 pixels wide gives 2400000 / 176 = 13636. GameScreen must already
        // hold its final size when this class loads.
        screenScaleX = (GameScreen.screenWidth * 10000) / 176;
        screenScaleY = (GameScreen.screenHeight * 10000) / 208;
    }
}
