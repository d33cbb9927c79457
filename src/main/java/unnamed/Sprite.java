/*
 * Loads a packed sprite blob and draws its animation frames as clipped, optionally mirrored image
 * regions. The blob holds an 8-byte header of counts and the cell-area size, a 4-byte image id per
 * slot, 5-byte image records, cells of positioned parts, and entries listing each sequence's
 * frames. loadSprite reads or reuses the bytes, fills slotImages, and caches the bytes, string
 * table and entry offsets per id, so sprites of one id share them. setSequence picks the entry
 * that update steps through on a timer; paint resolves the current frame to a cell and draws each
 * part from its record's slot image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    
    private Sprite(int id) {
       
        key = 0;
        sequenceIndex = -1;
        loopCount = 0;
        lastSequence = -1;
        lastUpdateTime = 0L;
        key = id;
        
    }
    public int getUnsignedByte(int offset) {
        // Converts the signed byte to 0–255, e.g. -1 becomes 255.
        return data[offset] >= 0 ? data[offset] : data[offset] + 256;
    }

    public int getSlotCount() { return getUnsignedByte(0); }

    public int getRecordCount() {
        // Little-endian 16-bit count from bytes 1 and 2, e.g. 0x2C then 0x01 gives 300.
        return getUnsignedByte(1) | getUnsignedByte(2) << 8;
    }

    public int getCellCount() {
        return getUnsignedByte(3) | getUnsignedByte(4) << 8;
    }

    public int getEntryCount() { return getUnsignedByte(5); }

    public int getRecordOffset(int record) {
        // Records follow the header and the 4-byte slot ids, five bytes each (slot, image x, image
        // y, width, height); with 3 slots, record 2 starts at 8 + 12 + 10 = 30.
        return 8 + getSlotCount() * 4 + 5 * record;
    }

    /**
     * Cells begin right after the records. Each is a part-count byte followed by four bytes per
     * part, so the walk skips count*4+1 bytes per earlier cell. An index past the end is clamped
     * to the last cell.
     */
    private int findCellOffset(int cell) {
        if (cell >= getCellCount()) cell = getCellCount() - 1;
        int offset = 8 + getSlotCount() * 4 + 5 * getRecordCount();
        for (int k = cell; k > 0; k--) offset += GraphicsUtil.toUnsignedByte(data[offset]) * 4 + 1;

        return offset;
    }

    /**
     * An entry is a count byte, a four-byte id, then count three-byte frame refs. The walk starts
     * after the cells and clamps like findCellOffset.
     */
    public int getEntryOffset(int entry) {
        if (entry >= getEntryCount()) entry = getEntryCount() - 1;
        // Bytes 6–7 hold the size of the whole cell area, so entries are found without walking the
        // cells; with 2 slots, 3 records and a 40-byte cell area, entry 0 starts at 8 + 8 + 15 +
        // 40 = 71.
        int offset = 8 + getSlotCount() * 4 + 5 * getRecordCount() + (getUnsignedByte(6) | getUnsignedByte(7) << 8);
        for (int k = entry; k > 0; k--) offset += GraphicsUtil.toUnsignedByte(data[offset]) * 3 + 1 + 4;

        return offset;
    }

    /**
     * Bit 1 marks playing, bit 2 mirrors paint horizontally, and bit 8 stops update from advancing
     * frames.
     */
    public void setFlag(int flag, boolean enabled) {
        if (enabled)
            flags |= flag;
        else
            flags &= ~flag;
    }

    public boolean isPlaying() { return (flags & 1) != 0; }

    public boolean isUpdating() { return (flags & 8) == 0; }

    /**
     * Advances at most one frame per call, and only once 50 ms have passed since the last advance,
     * so frames move no faster than 20 per second however often it is called. Wrapping past the
     * last frame counts one loop.
     */
    public void update(int i) {
        if (!isUpdating())return;
        if (System.currentTimeMillis() - lastUpdateTime >= 50L) {
            lastUpdateTime = System.currentTimeMillis();
            i = GraphicsUtil.toUnsignedByte(data[sequenceOffset]);
            frameIndex++;
            if (frameIndex >= i) {
                frameIndex = 0;
                loopCount++;
                // loopCount holds the target loops in its thousands and the loops done in its low
                // three digits: start(2000) clears the playing bit on the second wrap (2002, and 2
                // >= 2), start(0) on the first, and a thousands part of 999 never stops.
                if (loopCount / 1000 != 999 && loopCount % 1000 >= loopCount / 1000) flags &= -2;
            }
        }
    }

    /**
     * Frame count of the current sequence, from the first byte of its entry.
     */
    public int getCurrentSequenceLength() { return GraphicsUtil.toUnsignedByte(data[sequenceOffset]); }

    public int getSequenceLength(int sequence) {
        return GraphicsUtil.toUnsignedByte(data[sequenceOffsets[sequence]]);
    }

    private int[] getEntryOffsets() {
        int count = getEntryCount();
        int[] offsets = new int[count];
        for (int j = 0; j < count; j++) offsets[j] = getEntryOffset(j);

        return offsets;
    }

    /**
     * Maps each entry's 4-byte id, read just after its count byte, to the entry's index as a
     * decimal string, so getString(id) returns that sequence's number, e.g. "2" for the third
     * entry.
     */
    private IntMap buildStringTable() {
        IntMap table = new IntMap();
        int count = getEntryCount();
        for (int j = 0; j < count; j++) {
            int offset = getEntryOffset(j);
            table.put(GraphicsUtil.readInt(data, offset + 1), Integer.toString(j));
        }

        return table;
    }

    /**
     * Restarts from frame 0 and sets the playing bit; update shows how loops is encoded.
     */
    public void start(int loops) {
        loopCount = loops;
        frameIndex = 0;
        flags |= 1;
    }

    public int getFrameIndex() { return frameIndex; }

    /**
     * An index outside the loaded entries keeps the current sequence if one is set, and otherwise
     * falls back to sequence 0. Nothing happens before loadSprite has filled sequenceOffsets.
     */
    public void setSequence(int sequence, int frame)
    {
        if (sequenceOffsets == null) {
            return;
        } else {
            if (sequence >= 0 && sequence < sequenceOffsets.length) {
                sequenceIndex = sequence;
                sequenceOffset = sequenceOffsets[sequence];
                setFrameIndex(frame);
                return;
            }
            if (sequenceIndex != -1)return;
            sequence = 0;
            sequenceIndex = sequence;
            sequenceOffset = sequenceOffsets[sequence];
            setFrameIndex(frame);
            return;
        }
    }

    public void setSequenceKeepFrame(int sequence) { setSequence(sequence, frameIndex); }

    /**
     * An index at or past the current sequence's frame count resets to 0, e.g. frame 5 of a
     * 4-frame sequence becomes 0.
     */
    public void setFrameIndex(int index)
    {
        frameIndex = (short)index;
        if (frameIndex >= GraphicsUtil.toUnsignedByte(data[sequenceOffset])) frameIndex = 0;
    }

    /**
     * Measures the first frame of sequence 0, not the current one. The height is the largest
     * negated y offset (each part's fourth byte) among its parts, so parts at -40 and -12 give 40,
     * and a frame with no part above the origin gives 0.
     */
    public int getHeight() {
        int cellOffset = findCellOffset(GraphicsUtil.readShort(data, sequenceOffsets[0] + 3 * 0 + 1 + 4));
        int offset = cellOffset + 1;
        int height = 0;
        for (int parts = data[cellOffset]; parts > 0; parts--) {
            if (height < -data[offset + 3]) height = -data[offset + 3];
            offset += 4;
        }

        return height;
    }

    public void paint(int x, int y, Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // The frame ref sits after the entry's count byte and 4-byte id, three bytes per frame,
        // and its first two bytes name the cell.
        int cellOffset = findCellOffset(GraphicsUtil.readShort(data, this.sequenceOffset + 3 * frameIndex + 1 + 4));
        int offset = cellOffset + 1;
        int spriteY = 0;
        int spriteX = 0;
        for (int i = data[cellOffset]; i > 0; i--){
            // low 12 bits select the image record, the high bits hold the transform
            int cellIndex = GraphicsUtil.toUnsignedByte(data[offset++]) | GraphicsUtil.toUnsignedByte(data[offset++]) << 8;
            int recordIndex = cellIndex & 0xfff;
            int flip = cellIndex >> 12;
            // The x and y offsets are signed bytes relative to the paint position.
            spriteX = data[offset++];
            spriteY = data[offset++];
            int recordOffset = getRecordOffset(recordIndex);
            // The record's first byte picks the slot whose image id supplies the pixels; its next
            // four bytes give the source rectangle.
            int slotIndex = GraphicsUtil.toUnsignedByte(data[recordOffset++]);

            // A slot with no image id, or whose image is not available, is skipped rather than
            // drawn.
            if (slotImages[slotIndex] == 0) continue;
            Image image = Allocation.getImageSafe(slotImages[slotIndex]);
            if(image == null) continue;
            int imageX = GraphicsUtil.toUnsignedByte(data[recordOffset++]);
            int imageY = GraphicsUtil.toUnsignedByte(data[recordOffset++]);
            int frameW = GraphicsUtil.toUnsignedByte(data[recordOffset++]);
            int frameH = GraphicsUtil.toUnsignedByte(data[recordOffset++]);
            int screenY = spriteY + y;
            int screenX;
            // Mirroring flips each part about x: its offset is negated and shifted by its drawn
            // width, and its transform is swapped for the mirrored one.
            if ((flags & 0x2) != 0)
            {
                screenX = x + getMirroredOffset(spriteX, frameW, frameH, flip);
                flip = mapTransform(flip);
            } else
            {
                screenX = spriteX + x;
            }
            // Parts lying wholly outside the clip rectangle are not drawn.
            if(!intersects(screenX, screenY, frameW, frameH, clipX, clipY, clipW, clipH))
            {
                continue;
            }
            try{
              drawRegion(graphics, image, imageX, imageY, frameW, frameH, flip, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }catch(Exception ex)
            {
                // A failed draw zeroes the slot, so later paints skip it.
                slotImages[slotIndex] = 0;
            }
        }


    }
    /**
     * Returns false only when the rectangles are apart on one axis; edges that just touch count as
     * overlapping, since the comparisons are strict.
     */
    public static boolean intersects(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH)
    {
        if(clipY + clipH < y || clipY > y + h) return false;
        if(clipX + clipW < x || clipX > x + w) return false;
        else
        return true;
    }
    /**
     * With x 10 and width 20, the part moves from 10..30 to -30..-10. Transforms 4–7 turn the
     * region a quarter turn in MIDP, so its drawn width is frameH.
     */
    public int getMirroredOffset(int x, int frameW, int frameH, int flip)
    {
        return flip == 5 || flip == 6 || flip == 7 || flip == 4 ? -x - frameH : -x - frameW;
    }
    /**
     * Swaps MIDP transforms in pairs: 0 and 2 (none and mirror), 1 and 3, 4 and 5, 6 and 7. Any
     * other value gives 0.
     */
    public int mapTransform(int flip)
    {
        switch(flip)
        {
        case 0:
            return 2;

        case 1:
            return 3;

        case 2:
            return 0;

        case 3:
            return 1;

        case 4:
            return 5;

        case 5:
            return 4;

        case 6:
            return 7;

        case 7:
            return 6;
        }
        return 0;
    }

    public static void drawRegion(Graphics graphics, Image image, int imageX, int imageY, int frameW, int frameH, int transform, int x, int y, int anchor)
    {
        graphics.drawRegion(image, imageX, imageY, frameW, frameH, transform, x, y, anchor);
    }

    /**
     * strings stays null for ids outside the ranges that loadSprite builds tables for.
     */
    public String getString(int id) { return (String)strings.get(id); }

    /**
     * Out-of-range slots and a sprite without slots are ignored, and exceptions are swallowed.
     * Clearing a slot from 11 to 14 also clears its partner four slots higher, the same pairs that
     * applyPreset fills.
     */
    public static void setSlot(Sprite sprite, int slot, int imageId)
    {
        try{
            if(sprite.slotImages == null) return;
            if(sprite.slotImages.length > slot && slot >= 0)
            {
                sprite.slotImages[slot] = imageId;
                if(imageId == 0 && (slot >= 11 && slot <= 14) && slot + 4 < sprite.slotImages.length) sprite.slotImages[slot + 4] = imageId;
            }
        } catch (Exception e) {}
        return;
    }

    /**
     * Rewrites every slot except the last, skipping 9 and 10, and zeroes slots 1, 8 and 11 upward.
     * For example, 12345678 with category 3 and layer 7 gives 32307000: the leading 1 becomes 3,
     * digits 23 are kept, and the low digits become 7000.
     */
    public static void scaleSlots(Sprite sprite, int category, int layer)
    {
       if(sprite.slotImages == null)
          return;
       // Starts below the last slot, which resetSlots uses for its own image id.
       for(int k = sprite.slotImages.length - 2; k >= 0; k--)
            if(k != 9 && k != 10)
            {
                if(k == 1 || k == 8 || k >= 11 || k == 20)
                {
                    sprite.slotImages[k] = 0;
                    continue;
                }
                // group is the value above ten million; 0 and 1 are multiplied by category, and
                // larger groups are kept.
                int group = sprite.slotImages[k] / 10000000;
                if(group < 2) group *= category;
                sprite.slotImages[k] = group * 10000000 + sprite.slotImages[k] / 100000 % 100 * 100000 + layer * 1000;
            }

    }

    /**
     * Only presets 1–8 apply. Presets 2 and 6 always use ids[5], 4 and 8 fill two slot pairs, and
     * 7 fills 12/16 as well as 11/15. Each paired slot gets 40000000 + preset%7, e.g. 40000001 for
     * preset 8.
     */
    public static void applyPreset(Sprite sprite, int preset)
    {
        if(preset <= 0 || preset >= 9)return;
        int ids[] = {
            10004, 10005, 30001, 20007, 10006, 40001, 50007, 60007
        };
        switch(preset)
        {
        case 2:
        case 6:
            // ids[5] is 40001, so slot 13 gets 19940001 for both presets.
            setSlot(sprite, 13, 19900000 + ids[5]);
            setSlot(sprite, 17, 40000000 + preset % 7);
            break;

        case 4:
        case 8:
            // Preset 4 uses ids[3], giving 19920007, and preset 8 uses ids[7], giving 19960007,
            // for both slot 13 and slot 14.
            setSlot(sprite, 13, 19900000 + ids[preset - 1]);
            setSlot(sprite, 17, 40000000 + preset % 7);
            setSlot(sprite, 14, 19900000 + ids[preset - 1]);
            setSlot(sprite, 18, 40000000 + preset % 7);
            break;

        case 7:
            setSlot(sprite, 12, 19900000 + ids[preset - 1]);
            setSlot(sprite, 16, 40000000 + preset % 7);
        // fall through

        default:
            // Presets 1, 3, 5 and 7 reach here. Preset 1 gives 19910004 and 40000001, while preset
            // 7 gives 40000000, since 7 % 7 is 0.
            setSlot(sprite, 11, 19900000 + ids[preset - 1]);
            setSlot(sprite, 15, 40000000 + preset % 7);
            break;
        }
    }

    /**
     * Needs at least one slot. The last slot receives imageId.
     */
    public static void resetSlots(Sprite sprite, int imageId, boolean clear)
    {
        // The slot count comes from the data header, which matches the array length loadSprite
        // allocates.
        int count = sprite.getSlotCount();
        if(clear)
            for(int k = 0; k < count; k++)
                sprite.slotImages[k] = 0;

        sprite.slotImages[count - 1] = imageId;
    }

    /**
     * Drops the mode-2 staging buffers and resets World.loadState; the per-id data, string and
     * offset caches are kept.
     */
    public static void clearCaches()
    {
        World.loadState = 0;
        pngData = null;
        datData = null;
        imgData = null;
    }

    /**
     * Falls back to sprite 1000000 when the requested id fails to load, then selects the sequence
     * at frame 0.
     */
    public static Sprite loadAt(int id, int sequence)
    {
        Sprite sprite = loadDefault(id, 0);
        if(sprite == null) sprite = loadDefault(1000000, 0);
        sprite.setSequence(sequence, 0);
        return sprite;
    }

    public static Sprite loadDefault(int id, int mode)
    {
        return loadSprite(id, GameStrings.wapSpeedLabels[3], mode);
    }

    /**
     * Mode 2 takes buffers from resourceCache under "png", "dat" and "img" plus the id. Other
     * modes read "/d<id>.dat", then record 1 of "<id>.zip", then "/d1000000.dat". Any exception
     * returns null.
     */
    public static Sprite loadSprite(int id, String s, int mode)
    {
        String imgPrefix = "img";

        String datPrefix = "dat";
        String pngPrefix = "png";
        String spriteKey = "" + id;
        try{
            Sprite sprite = new Sprite(id);
            // The three per-id caches are created together on first use and keyed by the id's
            // decimal string.
            if(dataCache == null)
            {
                dataCache = new Hashtable(2);
                stringTableCache = new Hashtable(2);
                frameTableCache = new Hashtable(2);
            }
            if(dataCache.containsKey(spriteKey))
            {

                // A cached sprite shares its byte array, string table and entry offsets with every
                // other sprite of this id. Only slotImages is new, so slot edits stay with this
                // instance.
                sprite.data = (byte[])dataCache.get(spriteKey);
                sprite.strings = (IntMap)stringTableCache.get(spriteKey);
                sprite.sequenceOffsets = (int[])frameTableCache.get(spriteKey);
                int slotCount = sprite.getSlotCount();
                sprite.slotImages = new int[slotCount];
                for(int slot = 0; slot < slotCount; slot++)
                    if(mode == 2)
                    {
                        pngData = (byte[])resourceCache.get(pngPrefix + spriteKey);
                        imgData = (byte[])resourceCache.get(imgPrefix + spriteKey);
                        Image image = Allocation.loadImage(GraphicsUtil.readInt(sprite.data, 8 + slot * 4), true, false, 0, 0, 0);
                        if(image != null)
                        {
                            sprite.slotImages[slot] = GraphicsUtil.readInt(sprite.data, 8 + slot * 4);
                            Allocation.cache.put(sprite.slotImages[slot], image);
                        }
                    } else
                    {
                        sprite.slotImages[slot] = GraphicsUtil.readInt(sprite.data, 8 + slot * 4);
                    }

                if(mode == 2)clearCaches();
                return sprite;
            }
            InputStream stream = null;
            int length = 0;
            byte bytes[] = null;
            // mode 2 takes the sprite data from resourceCache
            if(mode == 2)
            {
                pngData = (byte[])resourceCache.get(pngPrefix + spriteKey);
                datData = (byte[])resourceCache.get(datPrefix + spriteKey);
                imgData = (byte[])resourceCache.get(imgPrefix + spriteKey);
                // The packed buffer's first two bytes are dropped, leaving only the sprite data.
                PackedData packed = new PackedData(datData);
                bytes = new byte[packed.getBytes().length - 2];
                System.arraycopy(packed.getBytes(), 2, bytes, 0, packed.getBytes().length - 2);
            }
            // This stream path serves other modes, and mode 2 when resourceCache has no data. It
            // tries the bundled file first, then record 1 of the record store named id + ".zip",
            // then the bundled default sprite.
            if(mode != 2 || datData == null)
            {
                stream = GraphicsUtil.openResource("/d" + id + ".dat");
                if(stream == null)
                {
                    byte zipData[] = null;
                    try
                    {
                        zipData = RecordStoreUtil.readRecord(id + ".zip", 1);
                        if(zipData != null)
                        {
                            PackedData zipPacked = new PackedData(zipData);
                            bytes = new byte[zipPacked.getBytes().length];
                            System.arraycopy(zipPacked.getBytes(), 0, bytes, 0, zipPacked.getBytes().length);
                        }
                    }
                    catch(Exception e) { zipData = null; }
                    if(zipData == null)
                    {
                        // The default sprite's bytes are still cached under the requested id
                        // below.
                        if(stream == null) stream = GraphicsUtil.openResource("/d1000000.dat");
                    } else
                    {
                        stream = ByteStreams.toInputStream(bytes);
                    }
                }
                // The stream starts with a little-endian 16-bit length; bytes 0x34 then 0x12 mean
                // 4660 data bytes follow.
                length = stream.read() | stream.read() << 8;
                bytes = new byte[length];
                new DataInputStream(stream).readFully(bytes);
            }
            sprite.data = bytes;
            dataCache.put(spriteKey, bytes);
            int slotCount = sprite.getSlotCount();
            sprite.slotImages = new int[slotCount];
            for(int slot = 0; slot < slotCount; slot++)
                if(mode == 2)
                {
                    Image image = Allocation.loadImage(GraphicsUtil.readInt(sprite.data, 8 + slot * 4), true, false, 0, 0, 0);
                    if(image != null)
                    {
                        sprite.slotImages[slot] = GraphicsUtil.readInt(sprite.data, 8 + slot * 4);
                        Allocation.cache.put(sprite.slotImages[slot], image);
                    }
                } else
                {
                    sprite.slotImages[slot] = GraphicsUtil.readInt(sprite.data, 8 + slot * 4);
                }

            // String tables are built only for ids below 2000000, from 8000000 to 8999999, or from
            // 90000000 to 99999999; other ids keep strings null.
            if(id / 10000 < 200 || id / 1000000 == 8 || id / 100000 == 7 || id / 10000000 == 9)
            {
                IntMap table = sprite.buildStringTable();
                sprite.strings = table;
                stringTableCache.put(spriteKey, table);
            }
            // Entry offsets are computed once per id and reused by setSequence, paint and
            // getHeight.
            sprite.sequenceOffsets = sprite.getEntryOffsets();
            frameTableCache.put(spriteKey, sprite.sequenceOffsets);
            // Non-mode-2 loads close their stream; mode 2 drops its staging buffers instead.
            if(mode != 2)
            {
                stream.close();
                stream = null;
            } else
            {
                clearCaches();
            }
            return sprite;
        }
        catch(Exception e)
        {
            // Any failure drops the staging buffers and returns null.
            clearCaches();
        }
        return null;
    }

    /**
     * Copies the first count slot image ids; count must not exceed either sprite's slot array.
     */
    public static void copySlots(Sprite source, Sprite target, int count)
    {
        if(source == null || target == null) return;
        System.arraycopy(source.slotImages, 0, target.slotImages, 0, count);
    }

    public int key;
    /**
     * Stays -1 until setSequence picks a sequence.
     */
    public int sequenceIndex;
    /**
     * Byte offset in data of the current sequence's entry.
     */
    private int sequenceOffset;
    private short frameIndex;
    private byte[] data;
    /**
     * One image id per slot, where 0 means nothing to draw; this array is per instance even when
     * data is shared.
     */
    public int slotImages[];
    public byte flags;
    public IntMap strings;
    public int loopCount;
    public int lastSequence;
    public static byte pngData[];
    public static byte datData[];
    public static byte imgData[];
    private long lastUpdateTime;
    private int sequenceOffsets[];
    /**
     * Mode-2 input buffers, keyed by "png", "dat" or "img" followed by the sprite id.
     */
    public static Hashtable resourceCache = new Hashtable(5);
    public static Hashtable frameTableCache;
    public static Hashtable dataCache;
    public static Hashtable stringTableCache;

}
