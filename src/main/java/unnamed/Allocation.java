package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps one image id. The two-argument constructor sets flag 0x40 and draws one frame of a
 * horizontal strip. The one-argument constructor sets 0x20 and draws the whole image.
 */
public class Allocation
{
	public int imageId;
	private byte flags;
	private short frame;
	private Image cachedImage;
	public int frameWidth;
	public static Image[] frames;
	private static int dataStart;
	private static byte[] data;
	private static int frameTableSize;
	public static IntMap cache;
	private static byte[] rimgData;
	private static byte[] mimgData;
	private static Vector pendingIds;
	private int padding;
	
	public Allocation(final int n, final int n2) {
		this.cachedImage = null;
		this.flags |= 0x40;
		this.imageId = n;
		this.frame = (short)n2;
		// getFrameWidth loads and caches the image through resolveImage, so constructing an
		// instance triggers a load. cachedImage stays null until the first draw.
		this.frameWidth = this.getFrameWidth();
	}
	
	public Allocation(final int n) {
		this.cachedImage = null;
		this.flags |= 0x20;
		this.imageId = n;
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
	 * Never loads. On a cache miss the key is recorded once in the context's idRegistry and null
	 * is returned.
	 */
	public static Image getImage(final int key) {
		Image image = (Image)Allocation.cache.get(key);
		if (image == null && GameContext.getContext(true).idRegistry.get(key) == null) {
			GameContext.getContext(true).idRegistry.put(key, new Integer(key));
		}
		return image;
	}
	
	public void setFrame(final int n) {
		this.frame = (short)n;
	}
	
	/**
	 * Anchor 20 is Graphics.TOP | LEFT (16 | 4). Any failure while drawing is swallowed and
	 * nothing is drawn.
	 */
	public void draw(final Graphics graphics, final int n, final int n2, final int n3) {
		try {
			final Image image = resolveImage(this.imageId, this.cachedImage);
			if (image == null) {
				return;
			}
			this.cachedImage = image;
			// Frame mode takes a column of frameWidth pixels starting at frame * frameWidth, e.g.
			// frame 2 with width 24 starts at x 48.
			if ((this.flags & 0x40) != 0x0) {
				Sprite.drawRegion(graphics, image, this.frame * this.frameWidth, 0, this.frameWidth, image.getHeight(), n3, n, n2, 20);
			}
			else {
				Sprite.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), n3, n, n2, 20);
			}
		}
		catch (Exception ex) {}
	}
	
	public void drawRegion(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
		try {
			final Image image = resolveImage(this.imageId, this.cachedImage);
			if (image == null) {
				return;
			}
			this.cachedImage = image;
			Sprite.drawRegion(graphics, image, n, n2, n3, n4, n5, n6, n7, 20);
		}
		catch (Exception ex) {}
	}
	
	public void invalidate() {
		evict(this.imageId);
	}
	
	/**
	 * In frame mode this is the width of one frame, not of the whole strip.
	 */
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
		// A non-zero width encoded in the id overrides the image width; zero means the image is
		// not split into frames.
		final int frameNumber = getFrameNumber(this.imageId);
		if (frameNumber == 0) {
			return image.getWidth();
		}
		return frameNumber;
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
	
	public static byte[] getPngTrailer() {
		return new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	}
	
	/**
	 * Takes the hundreds and thousands digits of the id, e.g. 1012400 gives 12400 / 100 = 24.
	 */
	private static int getFrameNumber(final int n) {
		return n % 10000 / 100;
	}
	
	/**
	 * Builds a PNG in memory from packed palette data. The result is not put into the cache here.
	 * index, index2 and index3 are ORed into every red, green and blue palette byte.
	 */
	public static Image loadImage(int n, final boolean b, final boolean b2, final int index, final int index2, final int index3) {
		final Image image = (Image)Allocation.cache.get(n);
		if (image != null) {
			return image;
		}
		Image image2 = null;
		int i = 0;
		// Both index files load together on first use, so checking one is enough.
		if (Allocation.rimgData == null) {
			Allocation.rimgData = GraphicsUtil.loadResource("rimg.o", false, 2);
			Allocation.mimgData = GraphicsUtil.loadResource("mimg.o", false, 2);
		}
		byte[] array;
		if (n < 1000) {
			array = Allocation.mimgData;
		}
		else {
			array = Allocation.rimgData;
		}
		byte[] array2 = null;
		// b selects the index held in World data, or Sprite data when World has none.
		if (b) {
			array = World.imageData;
			if (array == null) {
				array = Sprite.imgData;
			}
		}
		// index entries are 7 bytes each
		while (i < array.length) {
			// Entry layout: 4-byte id, 1-byte pack file number at +4, 2-byte offset at +5.
			if (GraphicsUtil.readInt(array, i) == n) {
				break;
			}
			i += 7;
		}
		// Ids not in the index fall back to a standalone resource, then to a record store entry
		// named after the id. The result is null if both fail.
		if (i >= array.length) {
			Image image3 = null;
			try {
				final InputStream stream = GraphicsUtil.openResource(GameStrings.wapSpeedLabels[0] + "p" + n + GameStrings.messages[9]);
				if (stream != null) {
					image3 = Image.createImage(stream);
					stream.close();
				}
			}
			catch (Exception ex) {}
			try {
				if (image3 == null) {
					array = RecordStoreUtil.readRecord(String.valueOf(String.valueOf(n)) + ".png", 1);
					if (array != null) {
						image3 = Image.createImage(array, 0, array.length);
					}
				}
			}
			catch (Exception ex2) {}
			return image3;
		}
		try {
			// Header: width at 0, height at 2, bit depth at 4, transparent palette index at 5 (-1
			// for none), three stored chunk CRCs at 6, 10 and 14, palette byte count at 18,
			// payload length at 20.
			final byte[] array3 = new byte[22];
			Object o = null;
			if (!b) {
				String str = "rp";
				if (n < 1000) {
					str = "mp";
				}
				o = GraphicsUtil.openResource(GameStrings.wapSpeedLabels[2] + str + GraphicsUtil.toUnsignedByte(array[i + 4]) + ".p");
				((InputStream)o).skip(GraphicsUtil.readShort(array, i + 5));
				((InputStream)o).read(array3);
				// The payload is the palette bytes followed by image data whose last 4 bytes are
				// its CRC.
				array2 = GraphicsUtil.readFully((InputStream)o, toUnsigned(GraphicsUtil.readShort(array3, 20)));
			}
			else {
				final byte[] array4 = (World.pngBuffer != null) ? World.pngBuffer : Sprite.pngData;
				final short short1 = GraphicsUtil.readShort(array, i + 5);
				System.arraycopy(array4, short1, array3, 0, array3.length);
				array2 = new byte[toUnsigned(GraphicsUtil.readShort(array3, 20))];
				System.arraycopy(array4, short1 + array3.length, array2, 0, array2.length);
			}
			final int n2 = toUnsigned(GraphicsUtil.readShort(array3, 18));
			final int n3 = array3[5];
			// Image data length without its trailing CRC, e.g. payload 300 with a 48-byte palette
			// gives 248.
			final int n4 = toUnsigned(GraphicsUtil.readShort(array3, 20)) - toUnsigned(GraphicsUtil.readShort(array3, 18)) - 4;
			final int pngSize = computePngSize(n2, n3, n4);
			final byte[] array5 = new byte[pngSize];
			final int n5 = toUnsigned(GraphicsUtil.readShort(array3, 0));
			final int n6 = toUnsigned(GraphicsUtil.readShort(array3, 2));
			final int n7 = array3[4];
			final int n8 = array3[5];
			final int n9 = toUnsigned(GraphicsUtil.readShort(array3, 18));
			final int n10 = toUnsigned(GraphicsUtil.readShort(array3, 20));
			final int n11 = toUnsigned(GraphicsUtil.readShort(array3, 18));
			final int n12 = GraphicsUtil.readInt(array3, 6);
			final int n13 = GraphicsUtil.readInt(array3, 10);
			final int n14 = GraphicsUtil.readInt(array3, 14);
			final byte[] dst = array5;
			final int n15 = index;
			final int n16 = index2;
			final int n17 = index3;
			// The stored CRCs are written unchanged, so header and palette bytes must not be
			// altered on the way.
			writePng(n5, n6, n7, n8, array2, n9, n10 - n11, n12, n13, n14, dst, n15, n16, n17);
			image2 = Image.createImage(array5, 0, pngSize);
			if (!b) {
				((InputStream)o).close();
			}
		}
		catch (Exception ex3) {
			image2 = null;
		}
		return image2;
	}
	
	/**
	 * Undoes sign extension of a 16-bit read, e.g. -1 becomes 65535.
	 */
	private static int toUnsigned(final int n) {
		int n2 = n;
		if (n2 < 0) {
			n2 += 65536;
		}
		return n2;
	}
	
	// signature, 25-byte IHDR, then PLTE, optional tRNS, IDAT and IEND; each chunk adds 12 bytes of length, type and CRC
	private static int computePngSize(final int n, final int n2, final int n3) {
		// E.g. a 32-byte palette (16 entries) with transparency and 200 image bytes: 8 + 25 + 60 +
		// 28 + 212 + 12 = 345.
		int n4 = getPngSignature().length;
		n4 += 25;
		int n5 = n4 + (8 + n / 2 * 3 + 4);
		if (n2 != -1) {
			n5 += 8 + n / 2 + 4;
		}
		return n5 + (8 + n3 + 4) + getPngTrailer().length;
	}
	
	private static void writePng(final int n, final int n2, final int n3, final int n4, final byte[] array, final int n5, final int n6, final int n7, final int n8, final int n9, final byte[] dst, final int n10, final int n11, final int n12) {
		int n13 = 0;
		final byte[] pngSignature = getPngSignature();
		System.arraycopy(pngSignature, 0, dst, n13, pngSignature.length);
		final int n14 = n13 + pngSignature.length;
		int n15 = writePLTE(array, n5, n7, dst, writeIHDR(n, n2, n3, n9, dst, n14), n10, n11, n12);
		final int n16 = n4;
		final int n17 = -1;
		if (n16 != n17) {
			n15 = writeTRNS(n4, n5 / 2, n8, dst, n15);
		}
		final int n18 = writeIDAT(array, n6, dst, n15);
		final byte[] pngTrailer = getPngTrailer();
		System.arraycopy(pngTrailer, 0, dst, n18, pngTrailer.length);
	}
	
	/**
	 * Color type 3 marks an indexed image; compression, filter and interlace are all 0. The last
	 * int is the precomputed chunk CRC.
	 */
	private static int writeIHDR(final int n, final int n2, final int n3, final int n4, final byte[] array, final int n5) {
		final byte b = 13;
		int n6 = n5;
		GraphicsUtil.writeInt(array, n6, b);
		n6 += 4;
		GraphicsUtil.writeInt(array, n6, 1229472850);
		n6 += 4;
		GraphicsUtil.writeInt(array, n6, n);
		n6 += 4;
		GraphicsUtil.writeInt(array, n6, n2);
		n6 += 4;
		int n7 = n6;
		final int n8 = n6 + 1;
		array[n7] = (byte)n3;
		int n9 = n8;
		final int n10 = n9 + 1;
		array[n9] = 3;
		int n11 = n10;
		final int n12 = n11 + 1;
		array[n11] = 0;
		int n13 = n12;
		final int n14 = n13 + 1;
		array[n13] = 0;
		int n15 = n14;
		final int n16 = n15 + 1;
		array[n15] = 0;
		GraphicsUtil.writeInt(array, n16, n4);
		final int n17 = n16 + 4;
		return n17;
	}
	
	/**
	 * Palette entries are 16-bit values at the start of array, n bytes in all, each expanded to 3
	 * output bytes.
	 */
	private static int writePLTE(final byte[] array, final int n, final int n2, final byte[] array2, final int n3, int n4, int n5, int n6) {
		int n7 = n3;
		GraphicsUtil.writeInt(array2, n7, n / 2 * 3);
		n7 += 4;
		GraphicsUtil.writeInt(array2, n7, 1347179589);
		n7 += 4;
		final int n8 = n / 2;
		// expands RGB565 palette entries to RGB888
		for (int b2 = 0; b2 < n8; ++b2) {
			final short short1 = GraphicsUtil.readShort(array, b2 * 2);
			array2[n7] = (byte)(255 * (short1 >> 11 & 0x1F) / 31 | n4);
			// E.g. 0x07E0 yields green 255 * 63 / 63 = 255, with red and blue 0.
			array2[n7 + 1] = (byte)(255 * (short1 >> 5 & 0x3F) / 63 | n5);
			array2[n7 + 2] = (byte)(255 * (short1 & 0x1F) / 31 | n6);
			n7 += 3;
		}
		GraphicsUtil.writeInt(array2, n7, n2);
		final int n9 = n7 + 4;
		return n9;
	}

	private static int writeIDAT(final byte[] src, final int idatLength, final byte[] dst, final int startPos) {
		// The copied tail of src includes the 4-byte CRC, so the declared length excludes it.
		final int idatDataLength = idatLength - 4;
		int offset = startPos;
		GraphicsUtil.writeInt(dst, offset, idatDataLength);
		offset += 4;
		GraphicsUtil.writeInt(dst, offset, 1229209940);
		offset += 4;
		System.arraycopy(src, src.length - idatLength, dst, offset, idatLength);
		offset += idatLength;
		return offset;
	}
	
	/**
	 * One alpha byte per palette entry: entry n is fully transparent, the rest are opaque.
	 * writePng calls this only when n is not -1.
	 */
	private static int writeTRNS(final int n, final int n2, final int n3, final byte[] array, final int n4) {
		if (n == -1) {
			return 0;
		}
		int n5 = n4;
		GraphicsUtil.writeInt(array, n5, n2);
		n5 += 4;
		GraphicsUtil.writeInt(array, n5, 1951551059);
		n5 += 4;
		for (int b3 = 0; b3 < n2; ++b3) {
			int n6;
			if (b3 == n) {
				n6 = n5;
				++n5;
				array[n6] = 0;
			}
			else {
				n6 = n5;
				++n5;
				array[n6] = -1;
			}
		}
		GraphicsUtil.writeInt(array, n5, n3);
		final int n7 = n5 + 4;
		return n7;
	}

	/**
	 * These ids are never removed from the cache, not even by resetCache.
	 */
	public static void evict(final int n) {
		switch (n) {
			case 2080000:
			case 2200000:
			case 2210000:
			case 2220000:
			case 2230000:
				return;
		}
		Allocation.cache.remove(n);
	}

	/**
	 * Evicts only recorded ids of 310000 and above, then forgets all recorded ids; lower ids stay
	 * cached.
	 */
	public static void flushPendingImages()
	{
		if(pendingIds == null)
			return;
		for(int i = 0; i < pendingIds.size(); i++)
		{
			// Ids are stored as strings, matching loadAndCacheImage.
			int id = Integer.parseInt((String)pendingIds.elementAt(i));
			if(id >= 310000)
				evict(id);
		}

		pendingIds.removeAllElements();
	}

	public static Image getImageSafe(int id) {
		if(id == 0) {
			return null;
		}
		return getImage(id);
	}
	
	/**
	 * -2 returns the caller's image unchanged, even null. 0 means no image. Otherwise a missing
	 * image is loaded and cached.
	 */
	public static Image resolveImage(int id, Image currentBitmap) {
		if (id == -2) {
			return currentBitmap;
		} else if (id == 0) {
			return null;
		} else if (currentBitmap == null) {
			currentBitmap = loadAndCacheImage(id);
		}
		return currentBitmap;
	}

	
	/**
	 * Each loaded image is cached under the id as requested, and the id is recorded once for
	 * flushPendingImages.
	 */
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
				// E.g. 91050000 loads 1050000 and caches the gray copy under 91050000.
				img = toGrayscale(loadImage(id % 10000000, false, false, 0, 0, 0));
			} else
			{
				img = loadImage(id, false, false, 0, 0, 0);
			}
		}
		catch(Exception ex) { }
		if(img == null)
			return null;
		// This id is stretched to screen size; if scaling fails, the unscaled image is cached.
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
		if(!pendingIds.contains(Integer.toString(id)))
			pendingIds.addElement(Integer.toString(id));
		return img;
	}
	
	/**
	 * The gray level is the plain average of red, green and blue, with alpha kept, e.g. 0xFF306090
	 * gives 0xFF606060.
	 */
	private static Image toGrayscale(final Image image) {
		if (image != null) {
			final int n = image.getWidth();
			final int n2 = image.getHeight();
			final int[] rgbData = new int[n2 * n];
			image.getRGB(rgbData, 0, n, 0, 0, n, n2);
			for (int i = 0; i < rgbData.length; ++i) {
				final int n3 = (((rgbData[i] & 0xFF0000) >> 16) + ((rgbData[i] & 0xFF00) >> 8) + (rgbData[i] & 0xFF)) / 3;
				rgbData[i] = ((rgbData[i] & 0xFF000000) | n3 << 16 | n3 << 8 | n3);
			}
			return Image.createRGBImage(rgbData, n, n2, true);
		}
		return null;
	}
	
	public static void resetCache() {
		flushPendingImages();
		// E.g. i = 3 clears 1030000, 8030000, 2040000, 700300 and 7003. Ids that evict keeps
		// survive.
		for (int i = 0; i < 1000; ++i) {
			if (i < 80) {
				removeImage(1000000 + i * 10000);
				removeImage(8000000 + i * 10000);
				removeImage(2010000 + i * 10000);
			}
			final int n = 700000 + i * 100;
			final int key = 7000 + i;
			evict(key);
			removeImage(n);
		}
		Sprite.resourceCache.clear();
	}
	
	public static void removeImage(final int n) {
		evict(n);
		Sprite.stringTableCache.remove(Integer.toString(n));
		Sprite.dataCache.remove(Integer.toString(n));
		Sprite.frameTableCache.remove(Integer.toString(n));
	}
	
	/**
	 * Runs only while World.frameData is set, and clears it at the end, so a second call does
	 * nothing. Data starts with the frame count and image count as shorts, which is why dataStart
	 * is 4.
	 */
	public static void loadFrameData() {
		try {
			if (World.frameData != null) {
				GameScreen.setLoadingState(false, false);
				ScreenManager.closeScreenById(4);
				ScreenManager.closeScreenById(11);
				ScreenManager.closeScreenById(10);
				ScreenManager.openScreen(61);
				int n = 0;
				int n2 = 0;
				final byte[] frameData = World.frameData;
				Allocation.data = new PackedData(frameData).unpack();
				final short short1 = GraphicsUtil.readShort(Allocation.data, n);
				// The offset table holds one 2-byte offset per frame.
				Allocation.frameTableSize = short1 << 1;
				n += 2;
				final short short2 = GraphicsUtil.readShort(Allocation.data, n);
				n += 2;
				Allocation.frames = new Image[short2];
				if (World.imageData != null) {
					n = ((GameScreen2.difficulty == 0) ? 685 : 685);
					while (n < short2) {
						final Image loadImage = loadImage(n, true, true, 0, 0, 0);
						Allocation.frames[n] = loadImage;
						++n;
					}
				}
				if (World.frameData != null) {
					for (int i = 0; i < short1; ++i) {
						final short frameOffset = getFrameOffset(i);
						final short frameFlags = getFrameFlags(i);
						// Frame record: 2-byte flags, anchor x, anchor y, layer count, then the
						// layers.
						final byte b = Allocation.data[Allocation.dataStart + frameOffset + Allocation.frameTableSize + 4];
						int n3 = Allocation.dataStart + frameOffset + Allocation.frameTableSize + 5;
						// Water frames list other frames rather than images, so nothing is loaded
						// for them here.
						if ((frameFlags & Tile.FLAG_WATER) == 0x0) {
							int n4 = 0;
							// Blocked layers are 3 bytes (image, flip); other layers are 7 bytes
							// (image, x, y, flip).
							if ((frameFlags & Tile.FLAG_BLOCKED) != 0x0) {
								n4 = 3;
							}
							else {
								n4 = 7;
							}
							for (int j = 0; j < b; ++j) {
								final short short3 = GraphicsUtil.readShort(Allocation.data, n3);
								final int length = Allocation.frames.length;
								// Out-of-range ids are skipped, and each image loads only once.
								if (short3 >= 0 && short3 < length && Allocation.frames[short3] == null) {
									Allocation.frames[short3] = loadImage(short3, false, true, 0, 0, 0);
								}
								n3 += n4;
							}
						}
						n2 = i * 100 / short1;
						if (n2 < 100 && GameScreen.loadPercent != n2) {
							GameScreen.getInstance().setLoadPercent((i != 0) ? n2 : 0);
						}
					}
					GameScreen.getInstance().setLoadPercent(100);
					// Released only after every load, because loadImage reads World.imageData and
					// World.pngBuffer.
					World.frameData = null;
					World.pngBuffer = null;
					World.imageData = null;
				}
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Returns 0 when the read fails.
	 */
	private static short getFrameOffset(final int n) {
		try {
			return GraphicsUtil.readShort(Allocation.data, Allocation.dataStart + (n << 1));
		}
		catch (Exception ex) {
			return 0;
		}
	}
	
	public static short getFrameFlags(final int n) {
		final short frameOffset = getFrameOffset(n);
		return GraphicsUtil.readShort(Allocation.data, Allocation.dataStart + Allocation.frameTableSize + frameOffset);
	}
	
	public static byte getFrameAnchorX(final int n) {
		final short frameOffset = getFrameOffset(n);
		return Allocation.data[Allocation.dataStart + Allocation.frameTableSize + frameOffset + 2];
	}
	
	public static byte getFrameAnchorY(final int n) {
		final short frameOffset = getFrameOffset(n);
		return Allocation.data[Allocation.dataStart + Allocation.frameTableSize + frameOffset + 3];
	}
	
	public static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		try {
			final short frameOffset = getFrameOffset(n);
			if ((getFrameFlags(n) & Tile.FLAG_WATER) != 0x0) {
				byte b = Allocation.data[Allocation.dataStart + frameOffset + Allocation.frameTableSize + 4];
				// A zero count is raised to 1 so the modulo below never divides by zero.
				if (b == 0) {
					b = 1;
				}
				drawFrameLayers(graphics, n, n2, n3, Tile.animFrame % b, n4);
			}
			else {
				drawFrameLayers(graphics, n, n2, n3, 0, n4);
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * n4 is the animation step that picks a water frame's child. The flip bits in n5 are XORed
	 * with each layer's own.
	 */
	private static void drawFrameLayers(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
		final short frameOffset = getFrameOffset(n);
		final short frameFlags = getFrameFlags(n);
		final byte b = Allocation.data[Allocation.dataStart + frameOffset + Allocation.frameTableSize + 4];
		int index = frameOffset + Allocation.dataStart + Allocation.frameTableSize + 5;
		if ((frameFlags & Tile.FLAG_WATER) == 0x0) {
			if ((frameFlags & Tile.FLAG_BLOCKED) != 0x0) {
				for (int i = 0; i < b; ++i) {
					try {
						final short short1 = GraphicsUtil.readShort(Allocation.data, index);
						final int n6 = n5 ^ Allocation.data[index + 2];
						drawImageFlipped(graphics, Allocation.frames[short1], 0, 0, n6, n2, n3);
					}
					catch (Exception ex) {}
					index += 3;
				}
			}
			else {
				for (int j = 0; j < b; ++j) {
					final short short2 = GraphicsUtil.readShort(Allocation.data, index);
					final int short3 = GraphicsUtil.readShort(Allocation.data, index + 2);
					final int short4 = GraphicsUtil.readShort(Allocation.data, index + 4);
					final int n7 = n5 ^ Allocation.data[index + 6];
					try {
						final Image image = Allocation.frames[short2];
						int n8;
						// A set Tile.tileSize bit mirrors the y offset about the anchor, e.g. y 5
						// on a 10-pixel-high image becomes -15. Tile.borderSize does the same for
						// x.
						if ((n7 & Tile.tileSize) != 0x0) {
							n8 = -short4 - image.getHeight();
						}
						else {
							n8 = short4;
						}
						final int n9 = ((n7 & Tile.borderSize) != 0x0) ? (-short3 - image.getWidth()) : short3;
						drawImageFlipped(graphics, image, 0, 0, n7, n2 + n9, n3 + n8);
					}
					catch (Exception ex2) {}
					index += 7;
				}
			}
		}
		else if (n4 < b) {
			// The chosen frame is drawn through this same method, so a water frame may list
			// another water frame.
			drawFrameLayers(graphics, GraphicsUtil.readShort(Allocation.data, index + (n4 << 1)), n2, n3, n4, n5);
		}
	}
	
	/**
	 * borderSize alone maps to transform 2, tileSize alone to 1, both to 3; any other value passes
	 * through unchanged.
	 */
	private static void drawImageFlipped(final Graphics graphics, final Image image, int n, int n2, final int n3, final int n4, final int n5) {
		if (n3 == 0) {
			graphics.drawImage(image, n4 - n, n5 - n2, 20);
			return;
		}
		int n6 = 0;
		int n7 = 0;
		int n8 = n3;
		if (n3 == Tile.borderSize) {
			n6 = n;
			n7 = n2;
			n8 = 2;
		}
		else if (n3 == Tile.tileSize) {
			n8 = 1;
		}
		else if (n3 == (Tile.borderSize | Tile.tileSize)) {
			n8 = 3;
		}
		n = 0;
		n2 = 0;
		try {
			Sprite.drawRegion(graphics, image, n, n2, image.getWidth(), image.getHeight(), n8, n4 - n6, n5 - n7, 20);
		}
		catch (Exception ex) {}
	}
	static {
		Allocation.rimgData = null;
		Allocation.mimgData = null;
		Allocation.frames = null;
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
