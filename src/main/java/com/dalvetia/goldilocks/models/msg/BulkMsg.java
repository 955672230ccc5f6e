/*
 * Builds one 2064-byte bulk packet: an 8-byte header carrying a 16-bit block index, the 2048-byte
 * body, and an 8-byte trailer. The shared Encoder writes header, body and trailer into a new or
 * caller-supplied array, then rereads from the packet start to compute a two-byte checksum that it
 * places inside the trailer.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bulk data message: a fixed header, a 2048-byte body
 * and a trailer carrying a two-byte checksum.
 */
public class BulkMsg extends AbstractMsg {
    private int index;
    private byte[] payload;

    private static final byte[] headerBytes
            = {98, 117, 66, 79, 0, 0, 0, 0};
    private static final byte[] trailerBytes
            = {0, 0, 0, 0, 0, 0, 101, 100};

    /**
     * Every offset below assumes the body is exactly 2048 bytes long.
     */
    private static final int totalLength
            = (headerBytes.length
            + 2048
            + trailerBytes.length);

    //Shared encoder, created on first use
    private static PayloadCodec encoder;

    @Override
    public InterMsg getPayload(){
        return null;
    }

    @Override
    public String getName(){
        return  "Bulk #" + this.index;
    }

    public static PayloadCodec getEncoder(){
        if (null == encoder){
            encoder = new Encoder();
        }
        return encoder;
    }
    public static class Encoder implements PayloadCodec {
        @Override
        public byte[] pack(AbstractMsg payload, byte[] reuseBuffer, int ofs) throws MsgFormatException {

            if (null == payload) {
                return null;
            }

            // A reused array must hold a whole packet after ofs; for ofs 16 it needs at least 2080
            // bytes.
            if (null != reuseBuffer && reuseBuffer.length < (totalLength + ofs)) {
                throw new MsgFormatException("Cannot reuse buffer: too small!");
            }

            if (!(payload instanceof BulkMsg)) {
                throw new MsgFormatException(
                        "Wrong input class: found "
                                + payload.getClass()
                                + ", expected BulkMsgEncoder"
                );
            }

            BulkMsg rootMsg = (BulkMsg) payload;


            ByteBuffer out = null;
            if (null == reuseBuffer) {
                out = ByteBuffer.allocate(totalLength);
                out.rewind();
            } else {
                out = ByteBuffer.wrap(reuseBuffer);
                out.position(ofs);
            }
            out.order(ByteOrder.LITTLE_ENDIAN);
            // Packet start: 0 for a fresh array, ofs for a reused one; the checksum pass and its
            // write position are measured from here.
            final int packetStartPos = out.position();

            // Header
            rootMsg.writeHeader(out);

            // Body
            rootMsg.writePayload(out);

            // Trailer
            out.put(trailerBytes);

            // Go back to the packet start
            out.position(packetStartPos);

            // Compute the checksum
            byte chA = 0;
            byte chB = 0;
            // Two running byte sums, each wrapping modulo 256, over the first 2060 bytes: header,
            // body and the first four trailer bytes.
            for (int i = 0; i < (totalLength - 4); i++) {
                chA += out.get();
                chB += chA;
            }
            // Write the required checksum
            out.position(packetStartPos + totalLength - trailerBytes.length + 4);
            // The position set above lands on packet offsets 2060 and 2061, replacing trailer
            // bytes four and five; the last two trailer bytes stay as written.
            out.put(chA);
            out.put(chB);

            // With a reused buffer this is the caller's own array with the packet at ofs;
            // otherwise it is a new 2064-byte array.
            return out.array();
        }

        @Override
        public int getPayload() {
            return BulkMsg.headerBytes.length;
        }

        @Override
        public String getName() {
            return "BulkMsgEncoder";
        }
    }

    private void writePayload(ByteBuffer out) {
        out.put(this.payload);
    }

    private void writeHeader(ByteBuffer out) {

        //Header
        out.put(headerBytes, 0, 4);

        // Bulk index
        out.put((byte) (index & 0xFF));
        // The index goes out low byte first and only its low 16 bits survive; 300 becomes 0x2C,
        // 0x01.
        out.put((byte) ((index >> 8) & 0xFF));

        out.put(headerBytes, 6, 2);
    }
}
