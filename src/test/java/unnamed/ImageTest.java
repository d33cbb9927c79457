package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageTest {

    /**
     * Reads one pixel with the alpha byte masked off, so expected colours are written as plain
     * 0xRRGGBB.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Copies a classpath resource into memory one byte at a time. A missing resource gives a null
     * stream, so the test stops with a NullPointerException at the first read.
     */
    static byte[] resource(String name) throws Exception {
        InputStream in = ImageTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static byte[] zip(byte[] data, boolean deflate) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        ZipEntry entry = new ZipEntry("d.dat");
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // throws. Deflated entries get both filled in as they are written.
        if (!deflate) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        zip.write(data);
        // Closing writes the central directory. Bytes taken before close would not be a complete
        // archive.
        zip.close();
        return out.toByteArray();
    }

    @Test
    public void playersAndPetsDrawTheirBodies() throws Exception {
        Phone.setUp();
        Entity player = new Castle(5, 5, (byte) 0, 110000, 0, 0, 0, "me");
        Entity pet = new Ally(1, 0, 210000, 0);
        assertEquals(10001000, player.sprite.slotImages[0]);
        assertEquals(20001000, pet.sprite.slotImages[0]);
        // A new mutable image starts white. It is filled black so any non-black pixel afterwards
        // can only come from the sprite.
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        // The slot image is loaded first so this single paint has it to draw. Left to the
        // background loader, it would appear only a frame or two later.
        Allocation.loadAndCacheImage(10001000);
        player.sprite.paint(20, 30, g);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 20, 20, 1, 1);
        assertTrue((rgb[0] & 0xffffff) != 0);
    }

    @Test
    public void imagesByIdAndSpritesFromDatAndZipPlayTheirFrames() throws Exception {
        Phone.setUp();
        Allocation bar = new Allocation(5001);
        assertEquals(240, bar.getWidth());
        assertEquals(6, bar.getHeight());

        // the spinner's slot image is loaded by the background thread a frame or two after the
        // first paint asks for it
        Sprite spinner = Sprite.loadAt(5590000, 0);
        Allocation.evict(1000000);
        Image screen = Image.createImage(40, 40);
        Graphics g = screen.getGraphics();
        // The screen starts white, so painting repeats while the centre is still white, for at
        // most two seconds. The grey check below then decides.
        long end = System.currentTimeMillis() + 2000;
        while (pixel(screen, 20, 20) == 0xffffff && System.currentTimeMillis() < end) {
            spinner.paint(20, 20, g);
            Thread.sleep(20);
        }
        assertEquals(0x808080, pixel(screen, 20, 20));

        // Each sprite goes in record 1 of a store named after its id. One is deflated and one is
        // stored, so the loader unpacks both entry kinds.
        RecordStoreUtil.writeRecord("7770000.zip", 1, zip(resource("/d5590000.dat"), true));
        RecordStoreUtil.writeRecord("7780000.zip", 1, zip(resource("/d2240000.dat"), false));
        Sprite ring = Sprite.loadAt(7780000, 0);
        ring.setSequence(1, 0);
        assertEquals(2, ring.getSequenceLength(1));
        Sprite packed = Sprite.loadAt(7770000, 0);
        packed.start(1000);
        String frames = "";
        // There is no pass limit, so the loop ends only when the sprite stops by itself. "0123"
        // means four frames were each seen once, in order, with no looping.
        while (packed.isPlaying()) {
            frames += packed.getFrameIndex();
            packed.update(100);
            Thread.sleep(55);
        }
        assertEquals("0123", frames);
    }

    @Test
    public void stripFramesAndGreyCopies() throws Exception {
        Phone.setUp();
        Image screen = Image.createImage(20, 20);
        Allocation frame = new Allocation(4610912, 1);
        // Only frame 1 of the strip is taken, 9 pixels wide. So (4, 4) lies inside it and (10, 4)
        // is untouched white screen.
        assertEquals(9, frame.getWidth());
        frame.draw(screen.getGraphics(), 0, 0, 0);
        assertEquals(0x9090d0, pixel(screen, 4, 4));
        assertEquals(0xffffff, pixel(screen, 10, 4));
        // The same id with a leading 9 draws a grey copy. Pixel (4, 4) turns from 0x9090d0 to the
        // equal-channel 0xa5a5a5, and the copy is cached under its own id.
        new Allocation(94610912, 1).draw(screen.getGraphics(), 0, 0, 0);
        assertEquals(0xa5a5a5, pixel(screen, 4, 4));
        assertNotNull(Allocation.cache.get(94610912));
        // a grey sprite id gets its string table like the others
        assertEquals("0", Sprite.loadDefault(95590000, 0).getString(0));
    }

    /**
     * A PNG chunk CRC covers the chunk type followed by its data. The int cast keeps the 32 bits
     * that writeInt writes.
     */
    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    @Test
    public void aPackedImageKeepsItsPaletteColours() throws Exception {
        Phone.setUp();
        // a 1x1 indexed image whose one palette entry is red 31 in RGB565
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        // The one scanline of the 1x1 image: filter byte 0, then palette index 0.
        z.write(new byte[] {0, 0});
        z.close();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packed);
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(8);
        out.writeByte(-1);
        out.writeInt(crc("PLTE", new byte[] {-1, 0, 0}));
        out.writeInt(0);
        // IHDR data as PNG defines it: width 1, height 1, bit depth 8, colour type 3 (indexed).
        out.writeInt(crc("IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0}));
        out.writeShort(2);
        // This count equals the bytes written after it: the 2-byte colour, the compressed pixels
        // and the 4-byte CRC.
        out.writeShort(2 + pixels.size() + 4);
        // Red 31 in RGB565 fills the top five bits, 0xf800.
        out.writeShort(0xf800);
        out.write(pixels.toByteArray());
        out.writeInt(crc("IDAT", pixels.toByteArray()));
        World.imageData = new byte[] {0, 0, 2, (byte) 0xbd, 0, 0, 0};
        World.pngBuffer = packed.toByteArray();
        Image image = Allocation.loadImage(701, true, true, 0, 0, 0);
        // These fields are static, so they are cleared right after the load to keep later tests
        // from reading this image.
        World.imageData = null;
        World.pngBuffer = null;
        assertEquals(0xff0000, pixel(image, 0, 0));
    }

    @Test
    public void indexDataReadsItsWholeLengthAndUnmasksOnce() throws Exception {
        Phone.setUp();
        // The two-byte length 0x8000 has its top bit set. It must be taken unsigned to give 32768
        // bytes rather than a negative count.
        byte[] index = new byte[2 + 0x8000];
        index[0] = (byte) 0x80;
        index[2] = 7;
        byte[] read = GraphicsUtil.readBytes(new ByteArrayInputStream(index), false, 2, null);
        assertEquals(0x8000, read.length);
        assertEquals(7, read[0]);
        byte[] masked = {0x0e, 0x0d};
        byte[] plain = GraphicsUtil.readBytes(null, true, 0, masked);
        assertEquals(1, plain[0]);
        assertEquals(2, plain[1]);
        // The masked input keeps its bytes. The unmasked bytes come back in a separate array.
        assertEquals(0x0e, masked[0]);
    }

    @Test
    public void aSpriteWhoseRecordCannotBeReadIsTheDefaultSprite() throws Exception {
        Phone.setUp();
        // The default sprite's frame count is the yardstick for the fallback below.
        int frames = Sprite.loadDefault(1000000, 0).getSequenceLength(0);
        // a record that unpacks to a sprite cut short after its slot count
        RecordStoreUtil.writeRecord("7800000.zip", 1, zip(new byte[] {3, 0, 1, 0, 0}, false));
        assertEquals(frames, Sprite.loadAt(7800000, 0).getSequenceLength(0));
    }

    @Test
    public void packedDataUnpacksStoredAndDeflatedEntries() throws Exception {
        byte[] text = new byte[5000];
        for (int i = 0; i < text.length; i++) {
            // Bytes stay within 'a' to 'u' ('a' + 16 + 4 at most), so ISO-8859-1 maps each byte to
            // one char and back. The repeating pattern gives deflate something to compress.
            text[i] = (byte) ('a' + i * 7 % 17 + i / 300 % 5);
        }
        assertEquals(new String(text, "ISO-8859-1"), new String(new PackedData(zip(text, true)).unpack(), "ISO-8859-1"));
        assertEquals(new String(text, "ISO-8859-1"), new String(new PackedData(zip(text, false)).getBytes(), "ISO-8859-1"));
        byte[] plain = { 1, 2, 3 };
        // Bytes that are not a zip come back as the very same array, not a copy.
        assertTrue(plain == new PackedData(plain).unpack());
    }

    @Test
    public void particlesPlayOnceAndAreDropped() throws Exception {
        Phone.setUp();
        ParticleSystem particles = new ParticleSystem();
        Sprite spark = particles.spawn(5590000, 0);
        assertTrue(spark.isPlaying());
        Graphics g = Image.createImage(40, 40).getGraphics();
        int passes = 0;
        // At most 40 passes of 55 ms, about 2.2 seconds, so a particle that never ends fails the
        // count check instead of hanging.
        while (particles.count() > 0 && passes < 40) {
            particles.updateAndDraw(g, 20, 20, true);
            passes++;
            Thread.sleep(55);
        }
        assertEquals(0, particles.count());
        // At least four passes show the particle played over several frames before it was dropped.
        assertTrue(passes >= 4);
        assertFalse(spark.isPlaying());
    }
}
