/*
 * Models the MA message family on top of HeaderedPayload, and every payload here handles that
 * shared header before its own fields. Outgoing messages come from the create methods (0 empty, 2
 * name, 3 fixed text, 4 extended text). Received ones are routed by unpackBody on header.number to
 * version, name, text, acknowledgement or error payloads. Text payloads hold raw ASCII bytes:
 * fixed text covers the first 32 bytes of a message and extended text the bytes after them.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.binding.StationErrorCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;

/*
 * Structures for MA messages.
 */
public final class MaMessage extends InterMsg {

    /**
     * MA type-specific payloads.
     */
    public static class ErrorPayload extends HeaderedPayload {

        /**
         * Decoded from one unsigned byte, so only codes 0..255 can reach StationErrorCode.fromInt.
         */
        public StationErrorCode errorCode;
        /**
         * Error value read as an unsigned 32-bit integer.
         */
        long rawError;

        ErrorPayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            super.reset();
            // These values hold until decode overwrites them from the buffer.
            errorCode = StationErrorCode.INTERNAL_UNEXPLAINED_ERROR;
            rawError = 0L;
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            // The shared header is read first, then one code byte and a 4-byte raw error.
            super.decode(pBuffer);
            errorCode = StationErrorCode.fromInt(pBuffer.get() & 0xFF);
            rawError = readUInt32(pBuffer);
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            // Receive-only payload: nothing to encode
        }

        @Override
        public String describe() {
            return "error " + errorCode + " raw error: " + rawError;
        }
    }

    /**
     * Reply number 200; it declares no fields and overrides nothing, so the inherited header
     * handling does all the work.
     */
    public static class AckPayload extends HeaderedPayload {
        AckPayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }
    }

    /**
     * Payload of outgoing message 0, holding only the header built from pSource.
     */
    private static final class EmptyPayload extends HeaderedPayload {
        EmptyPayload(MessageId pSource) {
            super(pSource);
        }
    }

    public static final class ExtendedTextPayload extends HeaderedPayload {
        byte[] text;

        ExtendedTextPayload(MessageId pSource, String pMessage) {
            super(pSource);

            byte[] encodedName = pMessage.getBytes(StandardCharsets.US_ASCII);
            // Only the bytes after the first 32 are kept: a 40-character message leaves 8 bytes
            // here, while FixedTextPayload takes bytes 0..31 of the same text.
            if (encodedName.length > 32) {
                text = Arrays.copyOfRange(encodedName, 32, encodedName.length);
            }
        }

        ExtendedTextPayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            super.reset();
            // Received extended text is read as a fixed 33-byte field, because decode fills this
            // array in place.
            text = new byte[33];
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            super.decode(pBuffer);
            pBuffer.get(text);
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            super.encode(pBuffer);
            pBuffer.put(text);
        }

    }

    public static final class FixedTextPayload extends HeaderedPayload {
        byte[] text;

        FixedTextPayload(MessageId pSource, String pMessage) {
            super(pSource);

            byte[] encodedName = pMessage.getBytes(StandardCharsets.US_ASCII);
            // copyOfRange always yields exactly 32 bytes: a 5-character message becomes 5 ASCII
            // bytes plus 27 zero bytes, and a 40-character one loses its last 8.
            text = Arrays.copyOfRange(encodedName, 0, 32);
        }

        FixedTextPayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            super.reset();
            // Received fixed text is read as a 32-byte field, matching the length built by the
            // sending constructor.
            text = new byte[32];
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            super.decode(pBuffer);
            pBuffer.get(text);
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            super.encode(pBuffer);
            pBuffer.put(text);
        }
    }

    /**
     * Name payload used under message number 2 both ways: createNamed sets text directly, while a
     * received name fills a 33-byte array.
     */
    public static final class NamePayload extends HeaderedPayload {
        byte[] text;

        NamePayload(MessageId pSource) {
            super(pSource);
        }

        NamePayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            super.reset();
            text = new byte[33];
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            super.decode(pBuffer);
            pBuffer.get(text);
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            super.encode(pBuffer);
            pBuffer.put(text);
        }
    }

    /**
     * Reply number 1, carrying the shared header and a 4-byte version.
     */
    public static final class VersionPayload extends HeaderedPayload {
        long version;

        VersionPayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            super.reset();
            version = -1L;
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            super.decode(pBuffer);
            version = readUInt32(pBuffer);
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            // Receive-only payload: nothing to encode
        }

        @Override
        public String describe() {
            return super.describe()
                    + " version: " + version;
        }

        /**
         * Compares against the decoded value, which differs from the -1 set by reset.
         */
        public boolean isVersionZero() {
            return version == 0L;
        }
    }

    /**
     * Outgoing constructor that tags the message as type MA with the given number.
     */
    private MaMessage(int pNumber) {
        super("MA", pNumber);
    }

    MaMessage(MsgHeader pHeader, ByteBuffer pBuffer) {
        super(pHeader, pBuffer);
    }

    public static MaMessage createEmpty(MessageId pSource) {
        MaMessage result = new MaMessage(0);
        result.payload = new EmptyPayload(pSource);
        return result;
    }

    public static MaMessage createNamed(MessageId pSource, String pName) {
        MaMessage result = new MaMessage(2);
        NamePayload payload = new NamePayload(pSource);
        // The full ASCII name is stored with no length limit or padding, and encode writes these
        // bytes as they are.
        payload.text = pName.getBytes(StandardCharsets.US_ASCII);
        result.payload = payload;
        return result;
    }

    public static MaMessage createFixedText(MessageId pSource, String pMessage) {
        MaMessage result = new MaMessage(3);
        result.payload = new FixedTextPayload(pSource, pMessage);
        return result;
    }

    public static MaMessage createExtendedText(MessageId pSource, String pMessage) {
        MaMessage result = new MaMessage(4);
        result.payload = new ExtendedTextPayload(pSource, pMessage);
        return result;
    }

    @Override
    protected boolean unpackBody(ByteBuffer pBuffer) {
        boolean unpacked = true;
        // Numbers other than 1, 2, 3, 4, 200 and 400 are logged and return false without assigning
        // payload.
        switch (header.number) {
            case 1:
                payload = new VersionPayload(pBuffer);
                break;
            case 2:
                payload = new NamePayload(pBuffer);
                break;
            case 3:
                payload = new FixedTextPayload(pBuffer);
                break;
            case 4:
                payload = new ExtendedTextPayload(pBuffer);
                break;
            case 200:
                payload = new AckPayload(pBuffer);
                break;
            case 400:
                payload = new ErrorPayload(pBuffer);
                break;
            default:
                unpacked = false;
                LogManager.getInstance().logCategories("MsgMA",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
                break;
        }
        return unpacked;
    }
}
