package com.dalvetia.goldilocks.models.msg;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Message wrapping an {@link InterMsg} behind a 16 byte drop header
 * (packed header word, timestamp, counter and drop index, with a checksum in the last byte).
 */
public class DropMsg extends AbstractMsg {

    private DropMsg() {
        super();
        resetFields();
    }

    /**
     * encoder codec.
     */
    private static DropMsgEncoder encoder;

    /**
     * return the encoder instance
     */
    public static DropMsgEncoder getEncoder() {
        if (encoder == null)
            encoder = new DropMsgEncoder(0x40000000L);
        return encoder;
    }

    /**
     * decoder codec.
     */
    private static DropMsgDecoder decoder;

    /**
     * return the decoder instance
     */
    public static DropMsgDecoder getDecoder() {
        if (decoder == null)
            decoder = new DropMsgDecoder();
        return decoder;
    }

    /**
     * Generate a random drop id: bit 30 is set, the low four bits and the top bits above bit 27 of the random part are cleared.
     *
     * @return the generated id
     */
    public static long newDropId() {
        long sysroot = 0;
        long  sysrootFlag0x40 = 1;
        // The mask keeps bits 4..27 and bit 30 is forced on, so the result lies between 0x40000000
        // and 0x4FFFFFF0. It is always a positive multiple of 16. ORing sysroot (0) changes
        // nothing.
        int dropId = ((new Random().nextInt() & 0x0FFFFFF0) | (int) (sysrootFlag0x40 <<30)) | (int) sysroot;
        return dropId;
    }


    /////////////////////////////////////////////////////////////////////////////

    // Main Class Code:

    /////////////////////////////////////////////////////////////////////////////

// Fields
    private InterMsg payload;

    @Override
    public InterMsg getPayload() {
        return payload;
    }

    // Drop Attribute Fields (bit-packed into the header word)
    private int controller;
    private boolean flag26;
    private boolean flag25;
    private boolean flag24;
    private boolean flag23;
    private int status;
    private int length;
    private int sequenceNumber;


    // Drop Standalone Fields
    /**
     * Timestamp
     */
    private long timestamp;


    /**
     * Message Counter
     */
    private long counter;


    /**
     * Drop index (24 bits when parsed)
     */
    private int dropIndex;

    /**
     * Sequence counter used as drop index for encoded messages
     */
    private static int sequence = 1;

    /**
     * message name
     */
    @Override
    public String getName() {
        String retStr = "";
        retStr += String.format(Locale.US, "D[%x/%d:%x->%x]",
                status,
                dropIndex,
                timestamp,
                counter);
        if (payload != null)
            retStr += payload.getName();
        return retStr;
    }

    /**
     * reset the Msg fields
     */
    private void resetFields() {
        payload = null;

        controller = 0;
        flag26 = false;
        flag25 = false;
        flag24 = false;
        flag23 = false;
        // Defaults used when encoding: status 1, timestamp 0x40000000, counter 0xFFFFFFFF (written
        // as four 0xFF bytes).
        status = 1;
        length = 0;
        sequenceNumber = 0;

        timestamp = 0x40000000;
        counter = 0xFFFFFFFFL;

        dropIndex = 0;
    }


    /////////////////////////////////////////////////////////////////////////////

    // Drop Message Codec

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new Drop Message wrapping the given InterMsg
     *
     * @param incoming  the message to wrap
     * @param timestamp the timestamp field value
     * @param dropIndex the drop index
     */
    private DropMsg(InterMsg incoming, long timestamp, int dropIndex) {
        super();
        resetFields();
        payload = incoming;
        this.dropIndex = dropIndex;
        this.timestamp = timestamp;
        // Matches what encode emits: 16 header bytes plus 4 + 60 payload bytes.
        length = 80;
    }

    /**
     * Serialization of the Drop Message
     *
     * @param out input buffer to use for the encoding
     * @throws MsgFormatException
     */
    private void encode(ByteBuffer out) throws MsgFormatException {
        // Only the 16 header bytes are checked here. The buffer must also be array-backed and
        // writable, or array() throws.
        if ((out == null) || (payload == null) || (out.remaining() < 16)) {
            throw new MsgFormatException("Bad input");
        }
        int start = out.position();
        //Header placeholder
        out.putInt(0);

        //Encode Drop Standalone
        out.putInt((int) timestamp);
        out.putInt((int) counter);
        // Under little-endian order the last byte of this int is the top byte of dropIndex. The
        // checksum overwrites it, so only 24 bits of the drop index survive.
        out.putInt(dropIndex);

        //Save loc for checksum entry (last header byte)
        int checksumLoc = out.position() - 1;

        // The frame is written through the backing array at the current position. The buffer
        // position is not moved by this call, hence the fixed 64-byte advance below.
        InterMsg.getEncoder().encodeFrame(payload, out.array(), out.position(), true);

        //move position past the encoded payload
        ((Buffer) out).position(out.position() + 4 + 60);
        // Always 80 here, which fits the 10-bit length field.
        length = out.position() - start;
        int end = out.position();

        //reset to start
        ((Buffer) out).position(start);

        //build and write header
        long hdr = ((long) (((controller & 0x1F) << 27) |
                (((flag26 ? 1 : 0) & 0x01) << 26) |
                (((flag25 ? 1 : 0) & 0x01) << 25) |
                (((flag24 ? 1 : 0) & 0x01) << 24) |
                (((flag23 ? 1 : 0) & 0x01) << 23) |
                ((status & 0x0F) << 19) |
                ((length & 0x03FF) << 9) |
                ((sequenceNumber & 0x00FF) << 1)));
        out.putInt((int) hdr);

        ((Buffer) out).position(start);

        //compute checksum
        int cSum = 0;
        // Sums header bytes 0..14. The maximum is 15 * 255 = 3825, so the fold below only needs
        // the second byte. Example: sum 0x1F0 folds to 0xF1 and the checksum is 0x0E.
        for (int i = 0; i < 15; i++) {
            cSum += out.get() & 0x00FF;
        }
        cSum = (cSum & 0x00FF) + ((cSum & 0xFF00) >> 8);
        byte ret = (byte) ~(cSum & 0xFF);
        //write checksum
        out.put(checksumLoc, ret);

        //reset to end
        ((Buffer) out).position(end);

    }

    /**
     * The parser creates a new Drop Message from a byte buffer.
     *
     * @param in the buffer
     * @return message created
     * @throws MsgFormatException
     */
    private static DropMsg parse(ByteBuffer in) throws MsgFormatException {
        // sanity check
        if (null == in) {
            // A null buffer throws NullPointerException, not MsgFormatException, so it is not
            // treated as a skippable bad entry.
            throw new NullPointerException("input buffer is null");
        }

        // now check size
        if (in.remaining() < 80) {
            // At least 80 bytes are required, the size encode produces. A shorter tail is always
            // rejected.
            throw new MsgFormatException("input buffer size is not as expected (1)");
        }

        // Perform checksum
        int cSum = 0;
        for (int i = 0; i < 15; ++i) {
            cSum += in.get() & 0x00FF;
        }
        cSum = (cSum & 0x00FF) + ((cSum & 0xFF00) >> 8);
        byte calculatedCheckSum = (byte) ~(cSum & 0xFF);
        // On a mismatch the position has already moved 16 bytes; the decoder resets it itself.
        byte checkSum = in.get();
        if (checkSum != calculatedCheckSum) {
            throw new MsgFormatException("bad checksum (read " + (int) (checkSum & 0xFF)
                    + " computed " + (int) (calculatedCheckSum & 0xFF)
                    + ") for Drop Message");
        }
        //rewind to the start of the header
        ((Buffer) in).position(in.position() - 16);

        // Changes the byte order of the caller's buffer, and the change persists after return.
        in.order(ByteOrder.LITTLE_ENDIAN);
        DropMsg ret = new DropMsg();
        // Masked to unsigned, so a controller value of 16 or more does not sign-extend into the
        // shifted fields.
        long hdr = ((long) in.getInt() & 0x0FFFFFFFFL);
        ret.controller = (int) (hdr >> 27) & (0x1F);
        ret.flag26 = ((hdr >> 26) & 0x01) == 1;
        ret.flag25 = ((hdr >> 25) & 0x01) == 1;
        ret.flag24 = ((hdr >> 24) & 0x01) == 1;
        ret.flag23 = ((hdr >> 23) & 0x01) == 1;
        ret.status = (int) ((hdr >> 19) & (0x0F));
        ret.length = (int) (hdr >> 9) & (0x03FF);
        ret.sequenceNumber = (int) (hdr >> 1) & (0x00FF);

        ret.timestamp = in.getInt() & 0x0FFFFFFFFL;
        ret.counter = in.getInt() & 0x0FFFFFFFFL;

        long tmp = (in.getInt() & 0x0FFFFFFFFL);
        // The top byte holds the checksum and is dropped.
        ret.dropIndex = (int) (tmp & 0x0FFFFFFL);

        ret.payload = InterMsg.unpack(in, false);

        return ret;
    }

    /////////////////////////////////////////////////////////////////////////////

    // Drop Message Encoder

    /////////////////////////////////////////////////////////////////////////////
    /*
         Encode an InterMsg (wrapped into a Drop Message) or a Drop Message into bytes.
     */
    public static class DropMsgEncoder implements PayloadCodec {

        private final long value;

        /**
         * Creates the encoder.
         *
         * @param i timestamp value written into the Drop Messages built by this encoder
         */
        public DropMsgEncoder(long i) {
            // Becomes the timestamp of every InterMsg wrapped by this encoder. getEncoder uses
            // 0x40000000.
            value = i;
        }

        /**
         * Returns the message encoded as bytes
         *
         * @param input  Input Message data for the encoder
         * @param reuse  Buffer to encode into, or null to allocate a new one
         * @param offset Offset in the reused buffer where encoding starts
         * @return the encoded bytes
         * @throws MsgFormatException
         */
        @Override
        public byte[] pack(AbstractMsg input, byte[] reuse, int offset) throws MsgFormatException {
            // Null input yields null rather than an exception.
            if (null == input) {
                return null;
            } else if ((reuse != null) && (reuse.length <= offset))
                throw new MsgFormatException("Cannot reuse buffer: too small!");

            DropMsg msg;
            if (input instanceof InterMsg) {

                InterMsg incoming = (InterMsg) input;

                //Advance the sequence, except for TK/5 messages
                if (shouldBumpSequence(incoming))
                    sequence++;
                msg = new DropMsg(incoming, value, sequence);
            } else if (input instanceof DropMsg) {
                // A DropMsg is encoded with its own field values; its length is recomputed by
                // encode.
                msg = (DropMsg) input;
            } else {
                throw new MsgFormatException("Wrong input class: found " + input.getClass() + ", expected DropMsgEncoder");
            }
            ByteBuffer buf;
            if (reuse == null) {
                // Allocates 1024 bytes, of which only msg.length bytes are copied out below.
                buf = ByteBuffer.allocate(1024);//data buffer
            } else {
                buf = ByteBuffer.wrap(reuse);
                ((Buffer) buf).position(offset);
            }
            buf.order(ByteOrder.LITTLE_ENDIAN);
            msg.encode(buf);

            if (reuse == null) {
                ((Buffer) buf).rewind();
                byte[] tmp = new byte[msg.length];
                buf.get(tmp);
                return tmp;
            } else {
                // Returns the whole reused array, not just the written range. The message starts
                // at offset.
                return buf.array();
            }
        }

        /**
         * Equality comparison on the encoder
         *
         * @param obj
         * @return Result of equality operation
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DropMsgEncoder that = (DropMsgEncoder) obj;
            return value == that.value;
        }

        /**
         * Hash operation performed on the encoder
         *
         * @return hash
         */
        @Override
        public int hashCode() {
            return Objects.hash(value);
        }

        /***
         * Determine if we should advance sequence counting or not for this message;
         * the sequence counter is not incremented for TK/5.
         *
         * @param incoming the message being encoded
         * @return false for TK/5 messages, true otherwise
         */
        private boolean shouldBumpSequence(InterMsg incoming) {
            if (incoming.getType().equals("TK") && incoming.getNumber() == 5)
                return false;
            else
                return true;

        }

        /**
         * Provide the header size placed before the Inter Message data.
         *
         * @return the size before the actual Inter Message Data in the byte stream
         */
        @Override
        public int getPayload() {
            // The 16-byte drop header written before the Inter Message frame.
            return 16;
        }

        /**
         * return the encoder name
         */
        @Override
        public String getName() {
            return "DropMsgEncoder";
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    // Drop Message Decoder

    /////////////////////////////////////////////////////////////////////////////
    /*
    Decode bytes into Drop Messages, skipping bytes that do not start a valid message.
*/
    public static class DropMsgDecoder implements MsgParser {

        /**
         * Parse Drop Messages.
         *
         * @param buffer the byte buffer
         * @param start  Offset for the start of the data block
         * @param length Length of the data block
         * @return List of messages
         * @throws MsgFormatException
         */
        @Override
        public List<AbstractMsg> parse(byte[] buffer, int start, int length)
                throws MsgFormatException {
            if (buffer == null || length < 0 || start < 0 || start + length > buffer.length) {
                throw new MsgFormatException("Bad input");
            }
            // Only a capacity hint. length / 1024 may be 0.
            List<AbstractMsg> out = new ArrayList<AbstractMsg>(length / 1024);

            // wrap the buffer
            ByteBuffer in = ByteBuffer.wrap(buffer, start, length);
            // set the relevant position
            ((Buffer) in).position(start);
            // charge ahead until we've processed everything
            for (int rem = length; rem > 0; ) {
                // remember where the next entry starts
                int entryStart = in.position();
                DropMsg msg = null;
                try {
                    // parse sets the position just past a valid message. On failure the position
                    // is reset by the catch below.
                    msg = DropMsg.parse(in);
                    // always update to the end of the parsed submessage
                    int entryEnd = in.position();
                    // now remove the processed amount from the remaining count
                    rem -= (entryEnd - entryStart);
                } catch (MsgFormatException e) {
                    // this parse has failed: skip one byte and retry from there
                    ((Buffer) in).position(entryStart + 1);
                    // Resynchronises byte by byte: each failed offset costs one parse attempt and
                    // one byte.
                    rem -= (in.position() - entryStart);
                }

                if (null != msg) {
                    // frameOffset receives the absolute array offset of the message, and frameLength
                    // receives its byte length.
                    msg.frameOffset = entryStart;
                    msg.frameLength = (int) (in.position() - entryStart);
                    out.add(msg);
                }
            }
            return (out);
        }
    }
}
