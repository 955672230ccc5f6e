/*
 * Holds the client id and request id that open each binding request and status. It reads and
 * writes them as a MessageId followed by a 4-byte int in the buffer's byte order. read and write
 * use the same field order, so a header written by write is read back by read.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

public final class RequestHeader {
    private final MessageId clientId;
    private final int requestId;

    RequestHeader(MessageId pClientId, int pRequestId) {
        clientId = pClientId;
        requestId = pRequestId;
    }

    /**
     * Consumes the MessageId bytes first and the request id after them, the order write produces.
     */
    static RequestHeader read(ByteBuffer pBuffer) {
        MessageId clientId = MessageId.readFrom(pBuffer);
        int requestId = pBuffer.getInt();

        return new RequestHeader(clientId, requestId);
    }

    @Override
    public String toString() {
        return "ClientId: " + clientId + " ReqId: " + requestId;
    }

    public void write(ByteBuffer pBuffer) {
        clientId.write(pBuffer);
        pBuffer.putInt(requestId);
    }

    public MessageId getClientId() {
        return clientId;
    }

    public int getRequestId() {
        return requestId;
    }
}
