/*
 * Tests the login path against a local ServerSocket that plays the server, plus reply parsing,
 * input checks and outgoing frame layout. readFrame parses one client frame: a 0xFEFE marker, one
 * XOR key byte, a two-byte length, the payload, a complemented CRC32 and a 0xAAAA trailer. It
 * returns the decoded payload as a stream. waitFor polls a flag that another thread's work
 * eventually sets. The first test shares the screen stack and Resources state with later
 * assertions, so its steps must run in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.CRC32;

import org.junit.Test;

public class LoginTest {

    /** Reads one client frame, checks its framing and checksum, and returns the decoded payload. */
    private static DataInputStream readFrame(InputStream in) throws Exception {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[5];
        // The five header bytes are the marker (0 and 1), the XOR key (2) and the length (3 and
        // 4).
        data.readFully(head);
        assertEquals((short) 0xFEFE, GraphicsUtil.readShort(head, 0));
        // The length field counts two bytes more than the payload. In the last test a 14-byte
        // frame is 5 header bytes, a 3-byte payload, 4 CRC bytes and 2 trailer bytes, so the field
        // holds 5.
        byte[] payload = new byte[GraphicsUtil.readShort(head, 3) - 2];
        data.readFully(payload);
        CRC32 crc = new CRC32();
        // The checksum covers the key and length bytes but not the marker, followed by the payload
        // still in its XORed form.
        crc.update(head, 2, 3);
        crc.update(payload);
        // The frame stores the bitwise complement of the CRC32, cut to its low 32 bits.
        assertEquals((int) ~crc.getValue(), data.readInt());
        assertEquals((short) 0xAAAA, data.readShort());
        // Decoding comes after the checksum check, because the checksum was taken over the encoded
        // bytes.
        GraphicsUtil.xorBytes(payload, 0, payload.length, head[2]);
        return Network.toStream(payload);
    }

    private static void waitFor(String what, boolean[] done, Runnable check) throws Exception {
        // Waits up to ten seconds, running check every 50 ms, then fails with the given message if
        // done[0] was never set.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            check.run();
            Thread.sleep(50);
        }
        assertTrue(what, done[0]);
    }

    @Test
    public void loginFromScreenTwoOpensTheGameAndALostLinkReturns() throws Exception {
        Phone.setUp();
        // Port 0 lets the system pick a free port, and the accept timeout makes a silent client
        // fail the test instead of hanging it.
        ServerSocket peer = new ServerSocket(0);
        peer.setSoTimeout(10000);
        // The test then accepts on this socket, so the client reaches it through the server.url
        // property.
        System.setProperty("server.url", "socket://127.0.0.1:" + peer.getLocalPort());
        GameScreen.getInstance();
        final Scene login = ScreenManager.findScreenById(2);
        ((TextInputField) login.findWidget(2001)).setText("hoa");
        ((TextInputField) login.findWidget(2002)).setText("mk123");
        ((TextItem) login.findWidget(2003)).handlePointer(0, GameStrings.keyCodeMap[6], -1, -1);

        Socket link = peer.accept();
        DataInputStream sent = readFrame(link.getInputStream());
        // The payload is the LOGIN code, then each string preceded by a type byte 6.
        assertEquals(Network.LOGIN, sent.readShort());
        assertEquals(6, sent.readByte());
        assertEquals("hoa", StringCodec.readString(sent));
        assertEquals(6, sent.readByte());
        assertEquals("mk123", StringCodec.readString(sent));
        // The login record is already written by the time the request reaches the socket, before
        // any answer arrives.
        assertEquals("0|hoa|mk123|0|0||test", RecordStoreUtil.readString(GameStrings.loginRecordName, 1));

        // The answer: column 3, row 2 of a 4 x 3 map without frames, the row of player 7 "hoa".
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        m.writeInt(1);
        m.writeUTF("Thôn");
        m.writeByte(4);
        m.writeByte(3);
        m.writeInt(0);
        for (int i = 0; i < 12; i++)
            m.writeShort(-1);
        m.write(new byte[] { 0, 0, 0, 0 });
        m.write(new byte[12]);
        m.writeShort(0);
        m.write(new byte[13]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // Each value after the leading short has a one-byte tag: 3 before the short, 2 before each
        // byte, 4 before each int, 7 before the length-prefixed map blob and 6 before the string.
        // The cut and split replies in the next test follow the same tags.
        b.writeShort(0);
        b.writeByte(3);
        b.writeShort(Network.LOGIN);
        b.write(new byte[] { 2, 3, 2, 2, 4 });
        b.writeInt(110000);
        b.writeByte(7);
        b.writeShort(map.size());
        b.write(map.toByteArray());
        for (int i = 0; i < 4; i++) {
            b.writeByte(4);
            // Only the third of the four ints is 7, the id checked for the player below.
            b.writeInt(i == 2 ? 7 : 0);
        }
        b.writeByte(6);
        b.writeUTF("hoa");
        DataOutputStream out = new DataOutputStream(link.getOutputStream());
        // Server frames are only a length prefix that counts itself (body plus 2), with no marker,
        // XOR or checksum.
        out.writeShort(body.size() + 2);
        out.write(body.toByteArray());
        out.flush();

        // An array, so the anonymous Runnable can write the flag that waitFor reads.
        final boolean[] done = { false };
        waitFor("the game screen opens", done, new Runnable() {
            public void run() {
                done[0] = ScreenManager.getTopScreenType() == 3;
            }
        });
        assertSame(GameScreen2.getInstance(), ScreenManager.findScreenById(3));
        assertEquals("hoa", Resources.player.getName());
        assertEquals(7, Resources.player.getId());
        assertEquals(3, Resources.player.tileCol);
        assertEquals("Thôn", World.getInstance().mapName);
        assertTrue(World.getInstance().visibleList.contains(Resources.player));

        // Dropping the connection must tear down screen 3 and bring back screen 2.
        link.close();
        peer.close();
        done[0] = false;
        waitFor("the login screen is back", done, new Runnable() {
            public void run() {
                done[0] = ScreenManager.findScreenById(2) != null && ScreenManager.findScreenById(3) == null;
            }
        });
        Scene again = ScreenManager.findScreenById(2);
        // The rebuilt login screen still shows the username typed earlier.
        assertEquals("hoa", ((TextInputField) again.findWidget(2001)).getText());
        System.clearProperty("server.url");
    }

    @Test
    public void anAnswerCutShortIsDroppedAndABlobInTwoReadsIsWhole() throws Exception {
        Phone.setUp();
        // a login answer that ends inside its second value
        byte[] cut = { 0, 0, 3, 3, -23, 4, 0, 0 };
        // The int tagged 4 has only two of its bytes, so no data is produced.
        assertNull(new Reply(Network.toStream(cut)).data);
        // Passing the same cut reply to onData must not throw.
        new Network(new SocketSession("")).onData(Network.toStream(cut));
        // a blob of 4 bytes whose last two come in a second read, then a byte value
        Reply reply = new Reply(new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] { 0, 0, 7, 0, 4, 1, 2 }),
                new ByteArrayInputStream(new byte[] { 3, 4, 2, 9 }))));
        assertEquals(2, reply.data.values.size());
        assertEquals(4, reply.data.getBytes(0)[3]);
        assertEquals(9, reply.data.getByte(1));
    }

    @Test
    public void emptyOrIllegalEntriesGetTheirMessages() {
        // Each failed check returns its own message: empty name, bad character in the name, empty
        // password, bad character in the password; a valid pair gives null.
        assertEquals(GameStrings.messages[376], LoginScreen.check("", "x"));
        assertEquals(GameStrings.messages[377], LoginScreen.check("hoa!", "x"));
        assertEquals(GameStrings.messages[378], LoginScreen.check("hoa", ""));
        assertEquals(GameStrings.messages[379], LoginScreen.check("hoa", "m@t"));
        assertNull(LoginScreen.check("hoa", "mk123"));
    }

    @Test
    public void aFrameCarriesItsSequenceLengthXorAndChecksum() throws Exception {
        SocketSession session = new SocketSession("");
        // Queuing one packet moves the shared sequence counter on by exactly one.
        NetworkClient.sequence = 5;
        session.queuePacket(new byte[] { 3, -2, 0 });
        byte[] frame = session.packet;
        assertEquals(6, NetworkClient.sequence);
        assertEquals(14, frame.length);
        DataInputStream payload = readFrame(new java.io.ByteArrayInputStream(frame));
        assertEquals(3, payload.readByte());
        assertEquals(-2, payload.readByte());
        assertEquals(0, payload.readByte());
        // The built frame is also placed in the send queue.
        assertNotNull(session.sendQueue.elementAt(0));
    }
}
