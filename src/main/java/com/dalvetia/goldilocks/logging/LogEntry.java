package com.dalvetia.goldilocks.logging;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Entry layout: 1 direction byte, 4-byte little-endian time delta, 1 type byte, varint length,
 * then the message. A 200-byte message has the length bytes 0xC8 0x01, for 208 bytes in total.
 */
class LogEntry {

	//---------------------------------------------------------
	// Member variables
	//---------------------------------------------------------

	private byte[] data;

	//---------------------------------------------------------
	// Constructor
	//---------------------------------------------------------

	LogEntry(final LogManager.MessageType msgType,
			 final LogManager.Direction dir,
			 final long headerTimestamp,
			 @NonNull final byte[] message) {

		// Encode and retrieve length in byte array
		final byte[] messageLength = encodeLength(message.length);

		// Allocate entry buffer of header + message size
		final ByteBuffer entryBuffer = ByteBuffer.allocate(messageLength.length + 6 + message.length);

		// Add packet direction
		entryBuffer.put(dir.value());

		// Append allotted bytes of timestamp
		entryBuffer.put(encodeTimestamp(headerTimestamp));

		// Append allotted byte for message type
		entryBuffer.put(msgType.value());

		// Append message length
		entryBuffer.put(messageLength);

		// Append raw message
		entryBuffer.put(message);

		data = entryBuffer.array();
	}

	//---------------------------------------------------------
	// Methods
	//---------------------------------------------------------

	public byte[] getData() {
		return data;
	}

	/**
	 * Encodes the length as Base 128 Little Endian (as in Google Protocol Buffers).
	 */
	private byte[] encodeLength(final int length) {
		int pntr = 0;
		int value = length;
		final byte[] buf = new byte[50];

		// 7 bits per byte, low bits first, high bit set while more bytes follow: 300 becomes 0xAC
		// 0x02. An int needs at most 5 bytes.
		while (value >= 0x80) {
			buf[pntr++] = (byte) ((value & 0x7F) | 0x80);
			value >>= 7;
		}
		buf[pntr] = (byte) value;

		final byte[] result = new byte[pntr+1];
		System.arraycopy(buf, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Returns the milliseconds elapsed since the header timestamp, as 4 little endian bytes
	 */
	private byte[] encodeTimestamp(final long headerTimestamp) {
		final ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Truncated to int, so deltas beyond 2^31-1 ms (about 24.8 days) wrap negative.
		int dateDelta = (int)(System.currentTimeMillis() - headerTimestamp);
		buffer.putInt(dateDelta);
		((Buffer) buffer).flip();
		// array() returns the full 4-byte backing array regardless of position, so flip has no
		// effect on the result.
		return buffer.array();
	}
}
