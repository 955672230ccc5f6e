// Stand-in for the survey drone and its ground station (a device, not available here): one message
// of the drone link, framed the way the app's codecs frame it (InterMsg: sync bytes 2A 23, 64-byte
// body, XOR checksum; DropMsg: a 16-byte relay header before the same body). Written from the
// app's codec rules, with no Android or app classes, so the stand-in runs as a plain program.
package com.dalvetia.standin.dronelink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * One link message: two type letters, a 16-bit number and a 60-byte payload (64 bytes in all, the
 * body both framings carry), little-endian like the app's codecs.
 */
public final class Frame {
    /** The two bytes that open every InterMsg frame. */
    static final byte SYNC0 = 0x2a, SYNC1 = 0x23;
    /** Sync bytes, 64-byte body, checksum. */
    public static final int INTER_SIZE = 2 + 64 + 1;
    /** Relay header, then the body without sync bytes or checksum. */
    public static final int DROP_SIZE = 16 + 64;

    private final byte[] body;
    private final boolean drop;
    private final long time;

    private Frame(byte[] body, boolean drop) {
        this.body = body;
        this.drop = drop;
        this.time = System.currentTimeMillis();
    }

    /**
     * A message to send, with a payload of at most 60 bytes (the rest is zero-filled, as the app's
     * encoder does).
     */
    public static Frame of(String type, int number, byte[] payload) {
        byte[] body = new byte[64];
        body[0] = (byte) type.charAt(0);
        body[1] = (byte) type.charAt(1);
        body[2] = (byte) number;
        body[3] = (byte) (number >> 8);
        System.arraycopy(payload, 0, body, 4, Math.min(60, payload.length));
        return new Frame(body, false);
    }

    /** Two type letters, e.g. "WP". */
    public String type() {
        return "" + (char) body[0] + (char) body[1];
    }

    /** The message number (unsigned 16 bits). */
    public int number() {
        return (body[2] & 0xff) | (body[3] & 0xff) << 8;
    }

    /** True when it came wrapped in a DropMsg relay header. */
    public boolean isDrop() {
        return drop;
    }

    /** When it was received or built (ms since the epoch). */
    public long time() {
        return time;
    }

    /** The 64-byte body: header and payload. */
    public byte[] body() {
        return body.clone();
    }

    /** The 60 payload bytes as a little-endian buffer, positioned at 0. */
    public ByteBuffer payload() {
        return ByteBuffer.wrap(body, 4, 60).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The frame as the app's InterMsg decoder reads it. */
    public byte[] toInterFrame() {
        byte[] out = new byte[INTER_SIZE];
        out[0] = SYNC0;
        out[1] = SYNC1;
        System.arraycopy(body, 0, out, 2, 64);
        out[66] = xor(out, 2);
        return out;
    }

    /**
     * The frame behind a DropMsg relay header: status 1, length 80, the given timestamp field and
     * index (24 bits), and the header checksum in its last byte.
     */
    public byte[] toDropFrame(long timestamp, int index) {
        ByteBuffer out = ByteBuffer.allocate(DROP_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt((1 << 19) | (DROP_SIZE << 9) | ((index & 0xff) << 1));
        out.putInt((int) timestamp);
        out.putInt(0xFFFFFFFF);
        out.putInt(index & 0xFFFFFF);
        out.put(body);
        byte[] bytes = out.array();
        bytes[15] = dropChecksum(bytes, 0);
        return bytes;
    }

    /** A copy of this frame with its checksum broken, for testing how the app takes a bad frame. */
    byte[] toGarbledInterFrame() {
        byte[] out = toInterFrame();
        out[66] ^= 0x5a;
        return out;
    }

    /**
     * Decodes the frames in buf[off, off+len) into out. Returns how many bytes were used up: a
     * trailing partial frame is left for the next read. Bytes that open no valid frame (a bad
     * checksum, noise) are skipped one at a time, as the app's decoders do; each skip counts in
     * rejected[0].
     */
    static int decode(byte[] buf, int off, int len, List<Frame> out, int[] rejected) {
        int pos = off;
        int end = off + len;
        boolean skipping = false;
        while (pos < end) {
            if (buf[pos] == SYNC0 && pos + 1 < end && buf[pos + 1] == SYNC1) {
                if (end - pos < INTER_SIZE) {
                    break;
                }
                if (xor(buf, pos + 2) == buf[pos + 66]) {
                    out.add(new Frame(Arrays.copyOfRange(buf, pos + 2, pos + 66), false));
                    pos += INTER_SIZE;
                    skipping = false;
                    continue;
                }
            } else if (end - pos >= DROP_SIZE && dropChecksum(buf, pos) == buf[pos + 15]
                    && ((readInt(buf, pos) >> 9) & 0x3ff) == DROP_SIZE) {
                out.add(new Frame(Arrays.copyOfRange(buf, pos + 16, pos + 80), true));
                pos += DROP_SIZE;
                skipping = false;
                continue;
            } else if (end - pos < DROP_SIZE && !hasSync(buf, pos, end)) {
                // may be the start of a relay frame still arriving
                break;
            }
            if (!skipping) {
                rejected[0]++;
                skipping = true;
            }
            pos++;
        }
        return pos - off;
    }

    private static boolean hasSync(byte[] b, int from, int end) {
        for (int i = from; i + 1 < end; i++) {
            if (b[i] == SYNC0 && b[i + 1] == SYNC1) {
                return true;
            }
        }
        return false;
    }

    /** InterMsg checksum: XOR of the sync bytes and the 64 body bytes from start. */
    private static byte xor(byte[] b, int start) {
        byte x = (byte) (SYNC0 ^ SYNC1);
        for (int i = start; i < start + 64; i++) {
            x ^= b[i];
        }
        return x;
    }

    /** DropMsg header checksum: sum of bytes 0-14, folded to a byte, inverted. */
    private static byte dropChecksum(byte[] b, int start) {
        int sum = 0;
        for (int i = start; i < start + 15; i++) {
            sum += b[i] & 0xff;
        }
        sum = (sum & 0xff) + ((sum & 0xff00) >> 8);
        return (byte) ~(sum & 0xff);
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    /** Text of a fixed-size ASCII field of the payload, up to its first zero byte. */
    static String text(ByteBuffer payload, int size) {
        byte[] b = new byte[size];
        payload.get(b);
        int n = 0;
        while (n < size && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return type() + "-" + number() + (drop ? " (drop)" : "");
    }
}
