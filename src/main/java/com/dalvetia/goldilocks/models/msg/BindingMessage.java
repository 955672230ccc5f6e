/*
 * Models the MB message family: it builds outgoing binding requests and decodes incoming binding
 * status and error replies. The static create methods pick the message number (2 for a plain
 * request, 3 for a bind, 4 for a flight-code bind) and attach a payload. That payload writes a
 * RequestHeader followed by its own fields. On receipt, unpackBody chooses the payload class from
 * the header number (1 for status, 400 for error) and hands it the buffer; other numbers are
 * logged and reported as not unpacked. The nested enums turn single wire bytes into states,
 * falling back to UNKNOWN when a byte has no match.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.binding.BindingErrorCode;
import com.dalvetia.goldilocks.models.session.OptionalText;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class BindingMessage extends InterMsg {

    // Enumerated error codes for BindingErrorResponse payload.
    public enum MessageErrorCode {
        NO_ERROR(0x00),
        UNKNOWN_MESSAGE(0x01),
        UNKNOWN_CLIENT(0x02),
        NOT_READY_YET(0x03),
        /**
         * UNKNOWN uses 0x100, which no unsigned byte (0..255) can equal, so fromByte only ever
         * returns it as the fallback.
         */
        UNKNOWN(0x100);

        final int value;

        MessageErrorCode(int pValue) {
            value = pValue;
        }

        static MessageErrorCode fromByte(byte pByteValue) {
            for (MessageErrorCode e : MessageErrorCode.values()) {
                // Masking with 0xFF makes a byte such as (byte) 0x83, which Java sees as -125,
                // compare as 131; a byte with no matching constant, like 0x05, falls through to
                // UNKNOWN.
                if (e.value == (pByteValue & 0xFF)) {
                    return e;
                }
            }
            return UNKNOWN;
        }

    }

    /**
     * Reply to message number 400: one error-code byte followed by 59 reserved bytes that are read
     * but not interpreted.
     */
    public static class BindingErrorResponse extends Payload {
        MessageErrorCode errorCode;
        byte[] reserved;

        private BindingErrorResponse(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            errorCode = MessageErrorCode.UNKNOWN;
            // decode fills this array in place, so its length of 59 fixes how many reserved bytes
            // are consumed, and the array has to exist before decode runs.
            reserved = new byte[59];
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            errorCode = MessageErrorCode.fromByte(pBuffer.get());
            pBuffer.get(reserved);
        }

        /**
         * Left empty; in the shown code instances are only built from received buffers in
         * unpackBody.
         */
        @Override
        public void encode(ByteBuffer pBuffer) {

        }

        @Override
        public String describe() {
            return " errorCode: " + errorCode;
        }
    }

    /**
     * Binding state of this client as reported in BindingStatus; in decode, IN_PROGRESS and
     * REJECTED each pull extra bytes after the state byte.
     */
    public enum ClientState {
        NOT_BOUND(0x00),
        BOUND(0x01),
        IN_PROGRESS(0x02),
        REJECTED(0x03),
        UNKNOWN(0x100);

        final int value;

        ClientState(int pValue) {
            value = pValue;
        }

        static ClientState fromByte(byte pByteValue) {
            for (ClientState state : ClientState.values()) {
                if (state.value == (pByteValue & 0xFF)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * BOUND selects the authorization-and-entries block in BindingStatus.decode; any other value
     * makes decode skip 14 reserved bytes instead.
     */
    public enum SystemState {
        NOT_BOUND(0x00),
        BOUND(0x01),
        UNKNOWN(0x100);

        final int value;

        SystemState(int pValue) {
            value = pValue;
        }

        static SystemState fromByte(byte pByteValue) {
            for (SystemState state : SystemState.values()) {
                if (state.value == (pByteValue & 0xFF)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Written as one byte by packInto, and the type also decides which trailing field
     * BindRequest.encode appends.
     */
    public enum BindingType {
        INITIAL(0x00),
        FLIGHT_CODE(0x01),
        INITIAL_AUTO_BINDING(0x7f);

        final int mValue;

        BindingType(int pValue) {
            mValue = pValue;
        }

        void packInto(ByteBuffer pBuffer) {
            // The cast keeps the low 8 bits, which hold each value here because none exceeds 0x7f.
            pBuffer.put((byte) mValue);
        }
    }

    /**
     * Decoded reply to message number 1, laid out as: request header, 12-byte client name, 12-byte
     * system name, system-state byte, a 14-byte block, client-state byte, then zero to two bytes
     * that depend on the client state.
     */
    public static class BindingStatus extends Payload {
        public RequestHeader header;
        public OptionalText clientName;
        public String systemName;
        SystemState systemState;
        boolean authorized;
        int entryCount;
        List<String> entries;
        public ClientState clientState;
        byte progress;
        public int remainingTime;
        public BindingErrorCode rejectReason;

        BindingStatus(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            clientName = new OptionalText();
            systemState = SystemState.UNKNOWN;
            entryCount = 0;
            entries = new ArrayList<>();
            clientState = ClientState.UNKNOWN;
            // -1 marks progress and remaining time as not received; decode only sets them when the
            // client state is IN_PROGRESS.
            progress = -1;
            remainingTime = -1;
            rejectReason = BindingErrorCode.UNKNOWN;
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            header = RequestHeader.read(pBuffer);
            // Both names are fixed 12-byte fields whose padding readFixedString trims.
            clientName.setValue(readFixedString(pBuffer, 12));
            systemName = readFixedString(pBuffer, 12);
            systemState = SystemState.fromByte(pBuffer.get());

            if (systemState == SystemState.BOUND) {
                // The byte is sign-extended before the shift, so a set top bit gives -1 and a
                // clear one gives 0: 0x80 yields -1 and authorized true, 0x7F yields 0 and
                // authorized false.
                int lOptDataBitmask = pBuffer.get() >> 7; // bitmask of 1 byte, keep its top bit
                authorized = (lOptDataBitmask & 1) == 1; // is authorized
                // Masked to 0..255; a count above 4 still reads only four entries below.
                entryCount = pBuffer.get() & 0xFF;

                // Entries sit in four 3-byte slots: the first loop reads up to entryCount of them
                // and the second skips the rest, so this branch always consumes 1 + 1 + 12 = 14
                // bytes, matching the reserved branch and keeping clientState at the same offset.
                int lIndex = 0;
                while (lIndex < entryCount && lIndex < 4) {
                    byte[] name = new byte[3];
                    pBuffer.get(name);
                    entries.add(new String(name, StandardCharsets.US_ASCII));
                    lIndex++;
                }
                while (lIndex < 4) {  // padding
                    pBuffer.get(new byte[3]);
                    lIndex++;
                }
            } else {
                // reserved
                pBuffer.get(new byte[14]);
            }

            // The client-state byte follows the 14-byte block; only IN_PROGRESS (two more bytes)
            // and REJECTED (one more byte) read past it.
            clientState = ClientState.fromByte(pBuffer.get());
            if (clientState == ClientState.IN_PROGRESS) {
                // progress stays a signed byte, while remainingTime is read unsigned as 0..255.
                progress = pBuffer.get();
                remainingTime = pBuffer.get() & 0xFF;
            } else if (clientState == ClientState.REJECTED) {
                rejectReason = BindingErrorCode.fromInt(pBuffer.get() & 0xFF);
            }
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            // Receive-only payload: nothing to encode
        }

        @Override
        public String describe() {
            // The client name, entries, authorization and progress are not part of this text.
            return header + " SystemName: " + systemName
                    + " SystemState: " + systemState
                    + " ClientState: " + clientState
                    + " RemainingTime: " + remainingTime
                    + " RejectReason: " + rejectReason;
        }
    }

    /**
     * Outgoing payload of message 2 that carries only the request header; unpackBody never builds
     * it, so reset and decode have nothing to do.
     */
    private static class ClientRequest extends Payload {

        final RequestHeader header;

        ClientRequest(RequestHeader pHeader) {
            header = pHeader;
        }

        @Override
        public void reset() {

        }

        @Override
        public void decode(ByteBuffer pBuffer) {

        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            header.write(pBuffer);
        }

        @Override
        public String describe() {
            return header.toString();
        }
    }

    /**
     * Outgoing payload of message 3, made of header, pilot name, binding-type byte and an optional
     * trailing field.
     */
    private static class BindRequest extends Payload {
        final RequestHeader header;
        final String pilotName;
        final BindingType bindingType;
        final FlightCode flightCode;
        byte flag;

        BindRequest(RequestHeader pHeader, String pPilotName, BindingType pBindingtype,
                FlightCode pFlightCode) {
            header = pHeader;
            pilotName = pPilotName;
            bindingType = pBindingtype;
            flightCode = pFlightCode;
        }

        @Override
        public void reset() {

        }

        @Override
        public void decode(ByteBuffer pBuffer) {
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            header.write(pBuffer);
            // The pilot name goes out as its raw ASCII bytes with no length prefix or padding, so
            // the type byte comes right after the name's last character.
            pBuffer.put(pilotName.getBytes(StandardCharsets.US_ASCII));
            bindingType.packInto(pBuffer);

            // Only FLIGHT_CODE appends the flight code and only INITIAL_AUTO_BINDING appends the
            // flag byte; INITIAL stops after the type byte.
            if (bindingType == BindingType.FLIGHT_CODE) {
                flightCode.write(pBuffer);
            } else if (bindingType == BindingType.INITIAL_AUTO_BINDING) {
                pBuffer.put(flag);
            }
        }

        @Override
        public String describe() {
            String base = header.toString()
                    + " Pilot: " + pilotName
                    + " BindingType: " + bindingType;
            // createBind passes a null flight code, so the flight code is left out of the text in
            // that case.
            if (flightCode != null) {
                base += " FlightCode: " + flightCode.toString();
            }
            return base;
        }
    }

    /**
     * Payload of message 4: the header and then the flight code, without the pilot name or type
     * byte that BindRequest writes.
     */
    public static class FlightCodeBindRequest extends Payload {
        final RequestHeader header;
        final FlightCode flightCode;

        FlightCodeBindRequest(RequestHeader pHeader, FlightCode pFlightCode) {
            header = pHeader;
            flightCode = pFlightCode;
        }

        @Override
        public void reset() {
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            header.write(pBuffer);
            flightCode.write(pBuffer);
        }

        @Override
        public String describe() {
            return header.toString() + " FlightCode: " + flightCode.toString();
        }
    }

    /**
     * Outgoing constructor that tags the message as type MB with the given number.
     */
    private BindingMessage(int pNumber) {
        super("MB", pNumber);
    }

    BindingMessage(MsgHeader pHeader, ByteBuffer pBuffer) {
        super(pHeader, pBuffer);
    }

    public static BindingMessage createRequest(MessageId pClientId, int pRequestId) {
        BindingMessage result = new BindingMessage(2);
        result.payload = new ClientRequest(new RequestHeader(pClientId, pRequestId));
        return result;
    }

    /**
     * Message 3, always with BindingType.INITIAL and no flight code, so encode writes only header,
     * name bytes and type byte.
     */
    public static BindingMessage createBind(MessageId pClientId, int pRequestId, String pilotName) {
        BindingMessage result = new BindingMessage(3);
        RequestHeader header = new RequestHeader(pClientId, pRequestId);
        result.payload = new BindRequest(header, pilotName, BindingType.INITIAL, null);
        return result;
    }

    @Override
    protected boolean unpackBody(ByteBuffer pBuffer) {
        boolean unpacked = true;
        // For numbers other than 1 and 400 this logs under UAV and ERROR, returns false and leaves
        // payload unassigned.
        switch (header.number) {
            case 1:
                payload = new BindingStatus(pBuffer);
                break;

            case 400:
                payload = new BindingErrorResponse(pBuffer);
                break;

            default:
                unpacked = false;
                LogManager.getInstance().logCategories("MsgMB",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
                break;
        }
        return unpacked;
    }

    public static BindingMessage createFlightCodeBind(MessageId pClientId, int pRequestId,
            FlightCode pFlightCode) {
        // Message number 4, the flight-code bind.
        BindingMessage message = new BindingMessage(4);
        RequestHeader header = new RequestHeader(pClientId, pRequestId);
        message.payload = new FlightCodeBindRequest(header, pFlightCode);
        return message;
    }

    /**
     * Consumes exactly pSize bytes whatever they hold; String.trim then strips leading and
     * trailing characters up to U+0020, which covers space and NUL padding.
     */
    private static String readFixedString(ByteBuffer pBuffer, int pSize) {
        byte[] bytes = new byte[pSize];
        pBuffer.get(bytes);

        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }
}
