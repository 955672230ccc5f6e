/*
 * Checks the InterMsg and DropMsg codecs on TimeoutMessage frames: the byte layout, the checksums,
 * and that each decoder returns the parsed messages with their position in the input buffer.
 * Before each test, setUp puts the app context into GoldilocksApplication's static field by
 * reflection. Each test packs a message with an encoder and parses it back with the matching
 * decoder.
 */
package com.dalvetia.goldilocks.models.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The two frame formats of the drone link: the InterMsg frame (sync 2A 23, 64-byte body, XOR
 * checksum) and the DropMsg relay header wrapped around an InterMsg body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinkFrameTest {

    @Before
    public void setUp() throws Exception {
        // The codecs log every frame through LogManager, which only needs the app context.
        Application app = RuntimeEnvironment.getApplication();
        Field context = GoldilocksApplication.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, app);
        FileHelper.getBaseDirectory(app);
    }

    @Test
    public void interMsgFrameIsSyncBodyAndXorChecksumAndDecodesBack() throws Exception {
        byte[] frame = InterMsg.getEncoder().pack(TimeoutMessage.createTimeout(12.5f), null, 0);

        // 2 sync bytes, 64 body bytes and 1 checksum byte make 67.
        assertEquals(2 + 64 + 1, frame.length);
        // The body opens with the message type "NC", followed by two zero bytes here.
        assertArrayEquals(new byte[]{0x2a, 0x23, 'N', 'C', 0, 0}, Arrays.copyOf(frame, 6));
        byte xor = 0;
        // The checksum XORs bytes 0 to 65, so the sync bytes are included.
        for (int i = 0; i < 66; i++) {
            xor ^= frame[i];
        }
        assertEquals(xor, frame[66]);

        List<AbstractMsg> msgs = InterMsg.getDecoder().parse(frame, 0, frame.length);
        assertEquals(1, msgs.size());
        TimeoutMessage decoded = (TimeoutMessage) msgs.get(0);
        assertEquals("NC", decoded.getType());
        assertEquals(12.5f, ((TimeoutMessage.TimeoutPayload) decoded.payload).timeout, 0f);
        // The link consumes frameOffset + frameLength bytes of its receive buffer.
        assertEquals(0, decoded.frameOffset);
        // frameLength is the whole 67-byte frame, sync and checksum included.
        assertEquals(frame.length, decoded.frameLength);
    }

    @Test
    public void frameWithBadChecksumIsRefusedAndTheNextFrameStillParses() throws Exception {
        byte[] bad = InterMsg.getEncoder().pack(TimeoutMessage.createTimeout(1f), null, 0);
        // Flipping one bit of the checksum byte is enough for the frame to be refused.
        bad[66] ^= 0x01;
        byte[] good = InterMsg.getEncoder().pack(TimeoutMessage.createTimeout(2f), null, 0);
        byte[] stream = new byte[bad.length + good.length];
        System.arraycopy(bad, 0, stream, 0, bad.length);
        System.arraycopy(good, 0, stream, bad.length, good.length);

        // A bad frame yields an empty list, not an exception.
        assertTrue(InterMsg.getDecoder().parse(bad, 0, bad.length).isEmpty());
        List<AbstractMsg> msgs = InterMsg.getDecoder().parse(stream, 0, stream.length);
        assertEquals(1, msgs.size());
        assertEquals(2f, ((TimeoutMessage.TimeoutPayload) msgs.get(0).getPayload().payload).timeout, 0f);
        // The good frame is found at offset 67, just after the refused one.
        assertEquals(bad.length, msgs.get(0).frameOffset);
    }

    @Test
    public void dropMsgHeaderWrapsTheBodyAndGuardsItselfWithAChecksum() throws Exception {
        TimeoutMessage message = TimeoutMessage.createTimeout(7f);
        byte[] drop = new DropMsg.DropMsgEncoder(0x40000010L).pack(message, null, 0);
        byte[] frame = InterMsg.getEncoder().pack(message, null, 0);

        // A 16-byte header plus the 64-byte body is 80, the value the header's length field must
        // hold.
        assertEquals(16 + 64, drop.length);
        // Header word (little-endian): status 1 in bits 19-22, length 80 in bits 9-18.
        int header = (drop[0] & 0xff) | (drop[1] & 0xff) << 8 | (drop[2] & 0xff) << 16 | (drop[3] & 0xff) << 24;
        // Status takes 4 bits at bit 19; length takes 10 bits at bit 9, so it can reach at most
        // 1023.
        assertEquals(1, (header >> 19) & 0x0f);
        assertEquals(80, (header >> 9) & 0x3ff);
        // Timestamp field = the encoder's drop id, then the counter 0xFFFFFFFF.
        assertArrayEquals(new byte[]{0x10, 0, 0, 0x40, -1, -1, -1, -1}, Arrays.copyOfRange(drop, 4, 12));
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += drop[i] & 0xff;
        }
        // Bytes 0 to 14 are summed and the high byte is folded into the low one: a sum of 0x1A3
        // gives 0xA3 + 0x01 = 0xA4, so byte 15 must be ~0xA4 = 0x5B.
        sum = (sum & 0xff) + ((sum & 0xff00) >> 8);
        assertEquals((byte) ~sum, drop[15]);
        // The body is the InterMsg frame without its sync bytes and checksum.
        assertArrayEquals(Arrays.copyOfRange(frame, 2, 66), Arrays.copyOfRange(drop, 16, 80));

        List<AbstractMsg> msgs = DropMsg.getDecoder().parse(drop, 0, drop.length);
        assertEquals(1, msgs.size());
        assertEquals(7f, ((TimeoutMessage.TimeoutPayload) msgs.get(0).getPayload().payload).timeout, 0f);

        // Byte 5 lies in the drop-id field, which the header checksum covers, so the decoder
        // returns nothing.
        drop[5] ^= 0x01;
        assertTrue(DropMsg.getDecoder().parse(drop, 0, drop.length).isEmpty());
    }
}
