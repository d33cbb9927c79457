/*
 * Wraps an image id so callers can draw the whole image or one horizontal strip frame of it. A
 * static id-to-Image cache is shared by every instance. Images are rebuilt in memory as PNG bytes
 * from a compact header and an RGB565 palette, found through a 7-byte index. When the id is not
 * indexed, the image is read from a resource or a record store instead. loadFrameData unpacks a
 * separate frame table and preloads the images it names into frames; drawFrame and the getFrame
 * readers depend on it having run first. Ids loaded through loadAndCacheImage are remembered so
 * flushPendingImages and resetCache can evict them.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Allocation
{
	/**
	 * Key into cache; resolveImage treats 0 as no image and -2 as use cachedImage as is. The
	 * digits id % 10000 / 100 give the strip frame width, and 0 there means the full image width.
	 */
	public int imageId;
	/**
	 * Bit 0x40 marks an allocation made with a frame index and bit 0x20 a whole-image one; only
	 * 0x40 is ever tested.
	 */
	private byte flags;
	/**
	 * Strip index used by draw when 0x40 is set; -1 for whole-image allocations.
	 */
	private short frame;
	/**
	 * Last resolved image, reused by later draws; setImageId clears it so the next draw resolves
	 * the new id.
	 */
	private Image cachedImage;
	/**
	 * Fixed at construction and used by draw, so it stays 0 if the image could not be loaded then;
	 * getWidth recomputes instead of reading it.
	 */
	public int frameWidth;
	/**
	 * Images indexed by the image numbers that frame layers store; loadFrameData fills it and
	 * drawFrameLayers reads it.
	 */
	public static Image[] frames;
	/**
	 * Start of the frame offset table in data, just past the two 2-byte counts that loadFrameData
	 * reads first.
	 */
	private static int dataStart;
	/**
	 * Unpacked frame table: two counts, then a 2-byte offset per frame, then each frame record
	 * with flags (2 bytes), anchor x, anchor y, layer count and the layers from byte 5.
	 */
	private static byte[] data;
	/**
	 * Two bytes per frame, so every frame record offset is added to dataStart + frameTableSize.
	 */
	private static int frameTableSize;
	public static IntMap cache;
	/**
	 * rimgData and mimgData load together on the first loadImage; mimg serves ids below 1000 and
	 * rimg all others.
	 */
	private static byte[] rimgData;
	private static byte[] mimgData;
	/**
	 * Decimal-string ids added by loadAndCacheImage and drained by flushPendingImages; null until
	 * the first load.
	 */
	private static Vector pendingIds;
	private int padding;
	
	/**
	 * Strip-frame form: flag 0x40 makes draw and getWidth use one frame's slice. Computing
	 * frameWidth here already loads the image into the shared cache, though cachedImage stays
	 * null.
	 */
	public Allocation(final int imageId, final int frame) {
		this.cachedImage = null;
		this.flags |= 0x40;
		this.imageId = imageId;
		this.frame = (short)frame;
		this.frameWidth = this.getFrameWidth();
	}
	
	/**
	 * Whole-image form: frame -1 and flag 0x20 leave draw using the full image.
	 */
	public Allocation(final int imageId) {
		this.cachedImage = null;
		this.flags |= 0x20;
		this.imageId = imageId;
		this.frame = -1;
		this.frameWidth = this.getFrameWidth();
	}
	
	public int getImageId() {
		return this.imageId;
	}
	
	public void setImageId(final int imageId) {
		this.imageId = imageId;
		this.cachedImage = null;
	}
	
	/**
	 * Only reads the cache and never loads; on a miss it records the key once in the context's
	 * idRegistry and returns null.
	 */
	public static Image getImage(final int key) {
		Image image = (Image)Allocation.cache.get(key);
		if (image == null && GameContext.getContext(true).idRegistry.get(key) == null) {
			GameContext.getContext(true).idRegistry.put(key, new Integer(key));
		}
		return image;
	}
	
	public void setFrame(final int frame) {
		this.frame = (short)frame;
	}
	
	/**
	 * Any failure while drawing is swallowed and nothing is drawn.
	 */
	public void draw(final Graphics graphics, final int x, final int y, final int transform) {
		try {
			final Image image = resolveImage(this.imageId, this.cachedImage);
			if (image == null) {
				return;
			}
			// Storing the resolved image lets later draws skip the cache lookup until setImageId
			// clears it.
			this.cachedImage = image;
			if ((this.flags & 0x40) != 0x0) {
				// Frame n starts at x = n * frameWidth, e.g. frame 2 of 16-wide strips copies
				// source columns 32 to 47 at full image height.
				Sprite.drawRegion(graphics, image, this.frame * this.frameWidth, 0, this.frameWidth, image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
			else {
				Sprite.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch (Exception ex) {}
	}
	
	public void drawRegion(final Graphics graphics, final int sx, final int sy, final int width, final int height, final int transform, final int x, final int y) {
		try {
			final Image image = resolveImage(this.imageId, this.cachedImage);
			if (image == null) {
				return;
			}
			this.cachedImage = image;
			// The caller's source rectangle is used as given, whether or not flag 0x40 is set.
			Sprite.drawRegion(graphics, image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception ex) {}
	}
	
	public void invalidate() {
		// Removes the id for every Allocation sharing it; this instance keeps its cachedImage and
		// goes on drawing the old image.
		evict(this.imageId);
	}
	
	public int getWidth() {
		final Image image = resolveImage(this.imageId, this.cachedImage);
		if (image == null) {
			return 0;
		}
		if ((this.flags & 0x40) != 0x0) {
			return this.getFrameWidth();
		}
		return image.getWidth();
	}
	
	public int getFrameWidth() {
		final Image image = resolveImage(this.imageId, this.cachedImage);
		if (image == null) {
			return 0;
		}
		// Example: id 1231650 gives 1650 / 100 = 16, so frames are 16 wide; id 1230050 gives 0,
		// and the full image width is returned.
		final int encodedWidth = getEncodedFrameWidth(this.imageId);
		if (encodedWidth == 0) {
			return image.getWidth();
		}
		return encodedWidth;
	}
	
	public int getHeight() {
		final Image image = resolveImage(this.imageId, this.cachedImage);
		if (image == null) {
			return 0;
		}
		return image.getHeight();
	}
	
	public static byte[] getPngSignature() {
		return new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
	}
	
	/**
	 * Fixed closing bytes that writePng places after IDAT; computePngSize counts their length.
	 */
	public static byte[] getPngTrailer() {
		return new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	}
	
	private static int getEncodedFrameWidth(final int id) {
		return id % 10000 / 100;
	}
	
	/**
	 * Builds a PNG in memory from packed palette data. The result is not put into the cache here.
	 * redMask, greenMask and blueMask are ORed into every red, green and blue palette byte.
	 */
	public static Image loadImage(int id, final boolean inMemory, final boolean b2, final int redMask, final int greenMask, final int blueMask) {
		// A cached image is returned even when masks are given, so masked and plain loads of one
		// id share a cache entry.
		final Image image = (Image)Allocation.cache.get(id);
		if (image != null) {
			return image;
		}
		Image result = null;
		int i = 0;
		if (Allocation.rimgData == null) {
			Allocation.rimgData = GraphicsUtil.loadResource("rimg.o", false, 2);
			Allocation.mimgData = GraphicsUtil.loadResource("mimg.o", false, 2);
		}
		byte[] indexData;
		if (id < 1000) {
			indexData = Allocation.mimgData;
		}
		else {
			indexData = Allocation.rimgData;
		}
		byte[] payload = null;
		// inMemory selects the index held in World data, or Sprite data when World has none.
		if (inMemory) {
			indexData = World.imageData;
			if (indexData == null) {
				indexData = Sprite.imgData;
			}
		}
		// index entries are 7 bytes each
		while (i < indexData.length) {
			// Entry layout used below: 4-byte id, then a pack-file number byte at +4 and a 2-byte
			// offset at +5.
			if (GraphicsUtil.readInt(indexData, i) == id) {
				break;
			}
			i += 7;
		}
		// Id not indexed: try a resource named from GameStrings parts around "p" + id, then a
		// record named id + ".png". Failures are swallowed, giving null.
		if (i >= indexData.length) {
			Image fallback = null;
			try {
				final InputStream stream = GraphicsUtil.openResource(GameStrings.wapSpeedLabels[0] + "p" + id + GameStrings.messages[9]);
				if (stream != null) {
					fallback = Image.createImage(stream);
					stream.close();
				}
			}
			catch (Exception ex) {}
			try {
				if (fallback == null) {
					indexData = RecordStoreUtil.readRecord(String.valueOf(id) + ".png", 1);
					if (indexData != null) {
						fallback = Image.createImage(indexData, 0, indexData.length);
					}
				}
			}
			catch (Exception ex2) {}
			return fallback;
		}
		try {
			// Header layout: width at 0, height at 2, bit depth at 4, transparent palette index at
			// 5 (-1 for none), CRCs at 6, 10 and 14, palette byte size at 18 and payload length at
			// 20.
			final byte[] header = new byte[22];
			InputStream stream = null;
			if (!inMemory) {
				String prefix = "rp";
				if (id < 1000) {
					prefix = "mp";
				}
				// Reads from pack file rp<n>.p, or mp<n>.p for ids below 1000, where n is the
				// entry's byte at +4 taken unsigned. It skips to the entry's offset and reads the
				// header, then the payload.
				stream = GraphicsUtil.openResource(GameStrings.wapSpeedLabels[2] + prefix + GraphicsUtil.toUnsignedByte(indexData[i + 4]) + ".p");
				stream.skip(GraphicsUtil.readShort(indexData, i + 5));
				stream.read(header);
				payload = GraphicsUtil.readFully(stream, toUnsigned(GraphicsUtil.readShort(header, 20)));
			}
			else {
				// In-memory entries read from World.pngBuffer, or Sprite.pngData when that is
				// null, with the payload directly after the header.
				final byte[] pngSource = (World.pngBuffer != null) ? World.pngBuffer : Sprite.pngData;
				final short offset = GraphicsUtil.readShort(indexData, i + 5);
				System.arraycopy(pngSource, offset, header, 0, header.length);
				payload = new byte[toUnsigned(GraphicsUtil.readShort(header, 20))];
				System.arraycopy(pngSource, offset + header.length, payload, 0, payload.length);
			}
			final int paletteSize = toUnsigned(GraphicsUtil.readShort(header, 18));
			final int transparentIndex = header[5];
			// Example: a 300-byte payload with a 32-byte palette gives 264 IDAT data bytes.
			// writeIDAT copies the last 268 payload bytes, and their final 4 become the chunk CRC.
			final int imageDataLength = toUnsigned(GraphicsUtil.readShort(header, 20)) - toUnsigned(GraphicsUtil.readShort(header, 18)) - 4;
			final int pngSize = computePngSize(paletteSize, transparentIndex, imageDataLength);
			final byte[] png = new byte[pngSize];
			final int width = toUnsigned(GraphicsUtil.readShort(header, 0));
			final int height = toUnsigned(GraphicsUtil.readShort(header, 2));
			final int bitDepth = header[4];
			final int payloadLength = toUnsigned(GraphicsUtil.readShort(header, 20));
			final int plteCrc = GraphicsUtil.readInt(header, 6);
			final int trnsCrc = GraphicsUtil.readInt(header, 10);
			final int ihdrCrc = GraphicsUtil.readInt(header, 14);
			writePng(width, height, bitDepth, transparentIndex, payload, paletteSize, payloadLength - paletteSize, plteCrc, trnsCrc, ihdrCrc, png, redMask, greenMask, blueMask);
			// Any exception while reading or decoding leaves result null.
			result = Image.createImage(png, 0, pngSize);
			if (!inMemory) {
				stream.close();
			}
		}
		catch (Exception ex3) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Reinterprets a sign-extended 16-bit read as 0 to 65535, e.g. -2 becomes 65534.
	 */
	private static int toUnsigned(final int value) {
		int result = value;
		if (result < 0) {
			result += 65536;
		}
		return result;
	}
	
	// signature, 25-byte IHDR, then PLTE, optional tRNS, IDAT and IEND; each chunk adds 12 bytes of length, type and CRC
	private static int computePngSize(final int paletteSize, final int transparentIndex, final int imageDataLength) {
		int headerSize = getPngSignature().length;
		headerSize += 25;
		// Example: a 32-byte palette, a transparent index and 264 IDAT bytes give 33 + 60 + 28 +
		// 276 + 12 = 409 bytes.
		int size = headerSize + (8 + paletteSize / 2 * 3 + 4);
		if (transparentIndex != -1) {
			size += 8 + paletteSize / 2 + 4;
		}
		return size + (8 + imageDataLength + 4) + getPngTrailer().length;
	}
	
	private static void writePng(final int width, final int height, final int bitDepth, final int transparentIndex, final byte[] payload, final int paletteSize, final int idatLength, final int plteCrc, final int trnsCrc, final int ihdrCrc, final byte[] dst, final int redMask, final int greenMask, final int blueMask) {
		int start = 0;
		final byte[] pngSignature = getPngSignature();
		System.arraycopy(pngSignature, 0, dst, start, pngSignature.length);
		final int ihdrStart = start + pngSignature.length;
		// Each writer returns the offset just past its CRC, which becomes the next writer's start.
		// IHDR is written first, as the argument to writePLTE. CRCs come from the header and are
		// not computed.
		int offset = writePLTE(payload, paletteSize, plteCrc, dst, writeIHDR(width, height, bitDepth, ihdrCrc, dst, ihdrStart), redMask, greenMask, blueMask);
		if (transparentIndex != -1) {
			offset = writeTRNS(transparentIndex, paletteSize / 2, trnsCrc, dst, offset);
		}
		final int trailerStart = writeIDAT(payload, idatLength, dst, offset);
		final byte[] pngTrailer = getPngTrailer();
		System.arraycopy(pngTrailer, 0, dst, trailerStart, pngTrailer.length);
	}
	
	/**
	 * Writes length 13, type, width, height, bit depth, colour type 3 and three zero bytes, then
	 * the CRC, so it returns startPos + 25 as computePngSize expects.
	 */
	private static int writeIHDR(final int width, final int height, final int bitDepth, final int crc, final byte[] dst, final int startPos) {
		int offset = startPos;
		GraphicsUtil.writeInt(dst, offset, 13);
		offset += 4;
		GraphicsUtil.writeInt(dst, offset, 1229472850);
		offset += 4;
		GraphicsUtil.writeInt(dst, offset, width);
		offset += 4;
		GraphicsUtil.writeInt(dst, offset, height);
		offset += 4;
		final int colorTypeOffset = offset + 1;
		dst[offset] = (byte)bitDepth;
		final int compressionOffset = colorTypeOffset + 1;
		dst[colorTypeOffset] = 3;
		final int filterOffset = compressionOffset + 1;
		dst[compressionOffset] = 0;
		final int interlaceOffset = filterOffset + 1;
		dst[filterOffset] = 0;
		final int crcOffset = interlaceOffset + 1;
		dst[interlaceOffset] = 0;
		GraphicsUtil.writeInt(dst, crcOffset, crc);
		return crcOffset + 4;
	}
	
	/**
	 * Palette entries are 16-bit values at the start of payload, paletteSize bytes in all, each
	 * expanded to 3 output bytes.
	 */
	private static int writePLTE(final byte[] payload, final int paletteSize, final int crc, final byte[] dst, final int startPos, int redMask, int greenMask, int blueMask) {
		int offset = startPos;
		GraphicsUtil.writeInt(dst, offset, paletteSize / 2 * 3);
		offset += 4;
		GraphicsUtil.writeInt(dst, offset, 1347179589);
		offset += 4;
		final int entryCount = paletteSize / 2;
		// expands RGB565 palette entries to RGB888
		for (int i = 0; i < entryCount; ++i) {
			final short color = GraphicsUtil.readShort(payload, i * 2);
			// Example: 0xF800 gives red 255*31/31 = 255 with green and blue 0; a red of 16 gives
			// 4080/31 = 131. A redMask of 0x80 turns a red of 0 into 128.
			dst[offset] = (byte)(255 * (color >> 11 & 0x1F) / 31 | redMask);
			dst[offset + 1] = (byte)(255 * (color >> 5 & 0x3F) / 63 | greenMask);
			dst[offset + 2] = (byte)(255 * (color & 0x1F) / 31 | blueMask);
			offset += 3;
		}
		GraphicsUtil.writeInt(dst, offset, crc);
		return offset + 4;
	}

	private static int writeIDAT(final byte[] src, final int idatLength, final byte[] dst, final int startPos) {
		// idatLength includes 4 trailing bytes that land as the chunk CRC, so the declared data
		// length is 4 less.
		final int idatDataLength = idatLength - 4;
		int offset = startPos;
		GraphicsUtil.writeInt(dst, offset, idatDataLength);
		offset += 4;
		GraphicsUtil.writeInt(dst, offset, 1229209940);
		offset += 4;
		// Starts at src.length - idatLength, which with loadImage's arguments is just past the
		// palette.
		System.arraycopy(src, src.length - idatLength, dst, offset, idatLength);
		offset += idatLength;
		return offset;
	}
	
	/**
	 * One alpha byte per palette entry: entry transparentIndex is fully transparent, the rest are
	 * opaque. writePng calls this only when transparentIndex is not -1.
	 */
	private static int writeTRNS(final int transparentIndex, final int entryCount, final int crc, final byte[] dst, final int startPos) {
		if (transparentIndex == -1) {
			return 0;
		}
		int offset = startPos;
		GraphicsUtil.writeInt(dst, offset, entryCount);
		offset += 4;
		GraphicsUtil.writeInt(dst, offset, 1951551059);
		offset += 4;
		// Example: 4 entries with transparentIndex 2 write alpha bytes 255, 255, 0, 255.
		for (int i = 0; i < entryCount; ++i) {
			int position;
			if (i == transparentIndex) {
				position = offset;
				++offset;
				dst[position] = 0;
			}
			else {
				position = offset;
				++offset;
				dst[position] = -1;
			}
		}
		GraphicsUtil.writeInt(dst, offset, crc);
		return offset + 4;
	}

	public static void evict(final int id) {
		// Ids in this switch are never removed, so invalidate, flushPendingImages and resetCache
		// all leave them cached.
		switch (id) {
			case 2080000:
			case 2200000:
			case 2210000:
			case 2220000:
			case 2230000:
				return;
		}
		Allocation.cache.remove(id);
	}

	public static void flushPendingImages()
	{
		if(pendingIds == null)
			return;
		for(int i = 0; i < pendingIds.size(); i++)
		{
			int id = Integer.parseInt((String)pendingIds.elementAt(i));
			// Only ids of 310000 and above are evicted, but the whole list is then cleared, so
			// lower ids stay cached and later flushes do not see them.
			if(id >= 310000)
				evict(id);
		}

		pendingIds.removeAllElements();
	}

	public static Image getImageSafe(int id) {
		// Id 0 returns null without recording anything in idRegistry.
		if(id == 0) {
			return null;
		}
		return getImage(id);
	}
	
	public static Image resolveImage(int id, Image currentBitmap) {
		// -2 returns currentBitmap even if null, and 0 gives null. Otherwise a non-null
		// currentBitmap is reused and a null one is fetched through loadAndCacheImage.
		if (id == -2) {
			return currentBitmap;
		} else if (id == 0) {
			return null;
		} else if (currentBitmap == null) {
			currentBitmap = loadAndCacheImage(id);
		}
		return currentBitmap;
	}

	
	public static Image loadAndCacheImage(int id)
	{
		Image img = (Image)cache.get(id);
		if(img != null)
			return img;
		try
		{
			// ids starting with 9 denote a grayscale copy of the image
			if(id / 10000000 == 9)
			{
				// Example: 91234500 loads 1234500 and greys it. Only the grey copy is cached,
				// under the full id.
				img = toGrayscale(loadImage(id % 10000000, false, false, 0, 0, 0));
			} else
			{
				img = loadImage(id, false, false, 0, 0, 0);
			}
		}
		catch(Exception ex) { }
		if(img == null)
			return null;
		// This id is stretched to the screen size before caching; if scaling fails, the unscaled
		// image is cached.
		if(id == 5010000)
		{
			Image scaled = null;
			try
			{
				scaled = GraphicsUtil.scaleImage(img, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			catch(Exception ex) { }
			if(scaled != null)
				img = scaled;
		}
		cache.put(id, img);
		if(pendingIds == null)
			pendingIds = new Vector();
		// Kept as strings so contains compares by value; flushPendingImages parses them back.
		if(!pendingIds.contains(Integer.toString(id)))
			pendingIds.addElement(Integer.toString(id));
		return img;
	}
	
	private static Image toGrayscale(final Image image) {
		if (image != null) {
			final int width = image.getWidth();
			final int height = image.getHeight();
			final int[] rgbData = new int[height * width];
			image.getRGB(rgbData, 0, width, 0, 0, width, height);
			for (int i = 0; i < rgbData.length; ++i) {
				// Averages red, green and blue and keeps alpha, e.g. (200, 100, 0) becomes gray
				// 100.
				final int gray = (((rgbData[i] & 0xFF0000) >> 16) + ((rgbData[i] & 0xFF00) >> 8) + (rgbData[i] & 0xFF)) / 3;
				rgbData[i] = ((rgbData[i] & 0xFF000000) | gray << 16 | gray << 8 | gray);
			}
			return Image.createRGBImage(rgbData, width, height, true);
		}
		return null;
	}
	
	public static void resetCache() {
		flushPendingImages();
		// For i below 80, removes 1000000, 8000000 and 2010000 plus i * 10000. For every i below
		// 1000, fully removes 700000 + i * 100 and evicts 7000 + i from the image cache only.
		for (int i = 0; i < 1000; ++i) {
			if (i < 80) {
				removeImage(1000000 + i * 10000);
				removeImage(8000000 + i * 10000);
				removeImage(2010000 + i * 10000);
			}
			final int id = 700000 + i * 100;
			final int key = 7000 + i;
			evict(key);
			removeImage(id);
		}
		Sprite.resourceCache.clear();
	}
	
	public static void removeImage(final int id) {
		evict(id);
		// Sprite's caches are keyed by the id's decimal string, unlike the int-keyed image cache.
		Sprite.stringTableCache.remove(Integer.toString(id));
		Sprite.dataCache.remove(Integer.toString(id));
		Sprite.frameTableCache.remove(Integer.toString(id));
	}
	
	public static void loadFrameData() {
		try {
			// Runs only while World.frameData is set. A completed pass nulls all three World
			// buffers, so a second call does nothing.
			if (World.frameData != null) {
				GameScreen.setLoadingState(false, false);
				ScreenManager.closeScreenById(4);
				ScreenManager.closeScreenById(11);
				ScreenManager.closeScreenById(10);
				ScreenManager.openScreen(61);
				int index = 0;
				int percent = 0;
				Allocation.data = new PackedData(World.frameData).unpack();
				// Two 2-byte counts lead the data, so index ends at 4, the same as dataStart.
				final short frameCount = GraphicsUtil.readShort(Allocation.data, index);
				Allocation.frameTableSize = frameCount << 1;
				index += 2;
				final short imageCount = GraphicsUtil.readShort(Allocation.data, index);
				index += 2;
				Allocation.frames = new Image[imageCount];
				if (World.imageData != null) {
					// With in-memory image data, indices from 685 up to imageCount are built from
					// that buffer. Any slot still null is loaded from pack files only when some
					// layer names it.
					index = ((GameScreen2.difficulty == 0) ? 685 : 685);
					while (index < imageCount) {
						Allocation.frames[index] = loadImage(index, true, true, 0, 0, 0);
						++index;
					}
				}
				if (World.frameData != null) {
					for (int i = 0; i < frameCount; ++i) {
						final short frameOffset = getFrameOffset(i);
						final short frameFlags = getFrameFlags(i);
						final byte layerCount = Allocation.data[Allocation.dataStart + frameOffset + Allocation.frameTableSize + 4];
						int layerOffset = Allocation.dataStart + frameOffset + Allocation.frameTableSize + 5;
						// Water frames are skipped because their layer slots hold frame numbers
						// (see drawFrameLayers). Blocked frames use 3-byte layers (image, flip)
						// and others 7-byte ones (image, x, y, flip).
						if ((frameFlags & Tile.FLAG_WATER) == 0x0) {
							int layerSize = 0;
							if ((frameFlags & Tile.FLAG_BLOCKED) != 0x0) {
								layerSize = 3;
							}
							else {
								layerSize = 7;
							}
							for (int j = 0; j < layerCount; ++j) {
								final short imageIndex = GraphicsUtil.readShort(Allocation.data, layerOffset);
								if (imageIndex >= 0 && imageIndex < Allocation.frames.length && Allocation.frames[imageIndex] == null) {
									Allocation.frames[imageIndex] = loadImage(imageIndex, false, true, 0, 0, 0);
								}
								layerOffset += layerSize;
							}
						}
						// Example: frame 50 of 200 gives 25. Progress is pushed only when it
						// changes, and 100 is set after the loop.
						percent = i * 100 / frameCount;
						if (percent < 100 && GameScreen.loadPercent != percent) {
							GameScreen.getInstance().setLoadPercent((i != 0) ? percent : 0);
						}
					}
					GameScreen.getInstance().setLoadPercent(100);
					World.frameData = null;
					World.pngBuffer = null;
					World.imageData = null;
				}
			}
		}
		catch (Exception ex) {}
	}
	
	private static short getFrameOffset(final int frame) {
		try {
			// Any read failure yields offset 0, so a bad frame number reads the record at offset
			// 0.
			return GraphicsUtil.readShort(Allocation.data, Allocation.dataStart + (frame << 1));
		}
		catch (Exception ex) {
			return 0;
		}
	}
	
	public static short getFrameFlags(final int frame) {
		final short frameOffset = getFrameOffset(frame);
		return GraphicsUtil.readShort(Allocation.data, Allocation.dataStart + Allocation.frameTableSize + frameOffset);
	}
	
	public static byte getFrameAnchorX(final int frame) {
		final short frameOffset = getFrameOffset(frame);
		return Allocation.data[Allocation.dataStart + Allocation.frameTableSize + frameOffset + 2];
	}
	
	public static byte getFrameAnchorY(final int frame) {
		final short frameOffset = getFrameOffset(frame);
		return Allocation.data[Allocation.dataStart + Allocation.frameTableSize + frameOffset + 3];
	}
	
	public static void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int flip) {
		try {
			final short frameOffset = getFrameOffset(frame);
			if ((getFrameFlags(frame) & Tile.FLAG_WATER) != 0x0) {
				// A water frame picks one child by Tile.animFrame modulo its child count, with 0
				// treated as 1; e.g. animFrame 7 with 3 children picks child 1.
				byte childCount = Allocation.data[Allocation.dataStart + frameOffset + Allocation.frameTableSize + 4];
				if (childCount == 0) {
					childCount = 1;
				}
				drawFrameLayers(graphics, frame, x, y, Tile.animFrame % childCount, flip);
			}
			else {
				drawFrameLayers(graphics, frame, x, y, 0, flip);
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * step is the animation step that picks a water frame's child. The flip bits in flip are XORed
	 * with each layer's own.
	 */
	private static void drawFrameLayers(final Graphics graphics, final int frame, final int x, final int y, final int step, final int flip) {
		final short frameOffset = getFrameOffset(frame);
		final short frameFlags = getFrameFlags(frame);
		final byte layerCount = Allocation.data[Allocation.dataStart + frameOffset + Allocation.frameTableSize + 4];
		int index = frameOffset + Allocation.dataStart + Allocation.frameTableSize + 5;
		if ((frameFlags & Tile.FLAG_WATER) == 0x0) {
			if ((frameFlags & Tile.FLAG_BLOCKED) != 0x0) {
				for (int i = 0; i < layerCount; ++i) {
					try {
						final short imageIndex = GraphicsUtil.readShort(Allocation.data, index);
						// Blocked layers carry no offsets and all draw at the frame's x, y.
						final int layerFlip = flip ^ Allocation.data[index + 2];
						drawImageFlipped(graphics, Allocation.frames[imageIndex], 0, 0, layerFlip, x, y);
					}
					catch (Exception ex) {}
					index += 3;
				}
			}
			else {
				for (int j = 0; j < layerCount; ++j) {
					final short imageIndex = GraphicsUtil.readShort(Allocation.data, index);
					final int offsetX = GraphicsUtil.readShort(Allocation.data, index + 2);
					final int offsetY = GraphicsUtil.readShort(Allocation.data, index + 4);
					final int layerFlip = flip ^ Allocation.data[index + 6];
					try {
						final Image image = Allocation.frames[imageIndex];
						int dy;
						// A set Tile.FLIP_Y bit mirrors the y offset about the anchor, e.g. y 5
						// on a 10-pixel-high image becomes -15. Tile.FLIP_X does the same for
						// x.
						if ((layerFlip & Tile.FLIP_Y) != 0x0) {
							dy = -offsetY - image.getHeight();
						}
						else {
							dy = offsetY;
						}
						final int dx = ((layerFlip & Tile.FLIP_X) != 0x0) ? (-offsetX - image.getWidth()) : offsetX;
						drawImageFlipped(graphics, image, 0, 0, layerFlip, x + dx, y + dy);
					}
					catch (Exception ex2) {}
					index += 7;
				}
			}
		}
		else if (step < layerCount) {
			// The child frame number sits at index + step * 2. Because step is passed on, a child
			// that is itself a water frame picks its own child at the same step.
			drawFrameLayers(graphics, GraphicsUtil.readShort(Allocation.data, index + (step << 1)), x, y, step, flip);
		}
	}
	
	/**
	 * FLIP_X alone maps to transform 2, FLIP_Y alone to 1, both to 3; any other value passes
	 * through unchanged.
	 */
	private static void drawImageFlipped(final Graphics graphics, final Image image, int sx, int sy, final int flip, final int x, final int y) {
		// Unflipped images shift by sx, sy; flipped ones use them only for FLIP_X alone. Both
		// callers pass 0, 0.
		if (flip == 0) {
			graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int offsetX = 0;
		int offsetY = 0;
		int transform = flip;
		if (flip == Tile.FLIP_X) {
			offsetX = sx;
			offsetY = sy;
			transform = 2;
		}
		else if (flip == Tile.FLIP_Y) {
			transform = 1;
		}
		else if (flip == (Tile.FLIP_X | Tile.FLIP_Y)) {
			transform = 3;
		}
		sx = 0;
		sy = 0;
		try {
			Sprite.drawRegion(graphics, image, sx, sy, image.getWidth(), image.getHeight(), transform, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception ex) {}
	}
	static {
		Allocation.rimgData = null;
		Allocation.mimgData = null;
		Allocation.frames = null;
		// Skips the two counts at the front of data.
		Allocation.dataStart = 4;
		Allocation.cache = new IntMap();
		Allocation.pendingIds = null;
	}

	public int getPadding() {
		return this.padding;
	}

	public void setPadding(final int padding) {
		this.padding = padding;
	}
}
