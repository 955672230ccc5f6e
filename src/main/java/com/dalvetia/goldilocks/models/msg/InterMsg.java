package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

// Base class for all inter-message classes
// Subclasses must provide:
//   - protected unpackBody() method, responsible for unpacking all the valid content from the byte buffer (the header was already unpacked).
//     unpackBody() must return true if unpacking was successful, and false otherwise.


public abstract class InterMsg extends AbstractMsg
{    
	/**
	 * Two-byte marker that opens every frame. The decoder scans for it, and the checksum XORs it
	 * in even though it lies outside the checksummed bytes.
	 */
	public static final byte[] SYNC_BYTES = { 0x2a, 0x23};
	
	// Frame size
	public static final int FRAME_SIZE = SYNC_BYTES.length+64+1;
	
	/**
	 * Defines the message header.
	 */
	protected static class MsgHeader
    {
        public final String type;
        public final int number;

        /**
         * Consumes 4 bytes: two type characters, then an unsigned 16-bit number in the buffer's
         * current byte order, so 0..65535.
         */
        public MsgHeader(ByteBuffer buf)
        {
            type = "" + (char) buf.get() + (char) buf.get();
            number = buf.getShort() & 0xFFFF;
        }
        
        public MsgHeader(String type, int number)
        {
        	this.type=type;
        	this.number=number;
        }

        @Override
        public String toString()
        {
            return type + "-" + number;
        }

        /**
         * Writes the 4-byte layout the reading constructor expects. type needs at least two
         * characters, each kept to its low 8 bits, and number is cut to 16 bits, so 65536 goes out
         * as 0.
         */
        public void write(ByteBuffer buf)
        {
        	buf.put((byte)type.charAt(0));
        	buf.put((byte)type.charAt(1));
        	buf.putShort((short)number);
        }
    }
	
	// Shared encoder and decoder, created on first use
	private static InterMsgEncoder encoder = null;
	private static InterMsgDecoder decoder = null;
	
	// The fields
	protected final MsgHeader header;
    public Payload payload;
    private boolean valid;
	
    
    /**
     * Creates a message to be sent
     * @param type
     * @param num
     */
    protected InterMsg(String type, int num)  {
    	header=new MsgHeader(type, num);
    }
    
    /**
     * Creates a message decoded from a received buffer
     * @param inHeader
     * @param buf
     */
    protected InterMsg(MsgHeader inHeader, ByteBuffer buf)  {
    	header=inHeader;
    	// unpackBody runs inside this superclass constructor, before the subclass's own field
    	// initializers. A subclass field with an initializer would overwrite what unpackBody
    	// stored in it.
    	valid=unpackBody(buf);
    }
    
    /**
     * Peeks without consuming: the position is restored whatever the result. False for a null
     * buffer or fewer than 2 remaining bytes.
     */
    private static boolean hasSyncBytes(ByteBuffer buf) {
    	boolean retVal;
    	if(buf!=null && buf.remaining()>=SYNC_BYTES.length) {
    		retVal=true;
    		int initialPosition=buf.position();
    		for(byte b:SYNC_BYTES) if(b!=buf.get()) {
    			retVal=false;
    			break;
    		}
    		((Buffer) buf).position(initialPosition);
    	}
    	else {
    		retVal=false;
    	}
    	return retVal;
    }
   
	@Override
	public String getName() {
		// e.g. "AP-5", followed by the payload description when a payload is set.
		String name=header.toString();
		if(payload!=null) name+=" "+payload.describe();
		return name;
	}
	
	public static InterMsgEncoder getEncoder() {
		if(encoder==null) encoder=new InterMsgEncoder();
		return encoder;
	}
	
	public static InterMsgDecoder getDecoder() {
		if(decoder==null) decoder=new InterMsgDecoder();
		return decoder;
	}
    
    /**
     * Getter for type
     */
    public final String getType() {
    	return header.type;
    }
    
    
    /**
     * Getter for number
     */
    public final int getNumber() {
    	return header.number;
    }
        
    
 // ---------------------------------------------------------------------------
        
    // Unpack an InterMsg from a byte array
    // Message header + payload + first byte of the footer
	protected static InterMsg unpack(ByteBuffer buf, boolean checkChecksum) throws MsgFormatException {
		// Expects the buffer on the header, past the sync bytes. It always consumes 64 bytes, plus
		// the checksum byte when checkChecksum is set. It returns null for an unknown type or a
		// failed body, and throws MsgFormatException on a short buffer or a checksum mismatch.
		int minSize=checkChecksum ? 1+64:64;
        byte readChecksum=0;
        InterMsg output;
        
        if (buf == null)
    		throw new NullPointerException("input buffer is null");
        
    	if (buf.remaining() < minSize)
    		throw new MsgFormatException("input buffer size is not as expected");
    	
    	// This also changes the caller's buffer order. The copied body gets its own little-endian
    	// order below.
    	buf.order(ByteOrder.LITTLE_ENDIAN);
    	// The body is copied so subclasses cannot read past its 64 bytes; a longer read underflows
    	// instead of eating the checksum or the next frame.
    	byte[] msgPayload=new byte[64];
        buf.get(msgPayload);
        ByteBuffer msgBuffer=ByteBuffer.wrap(msgPayload);
        msgBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) msgBuffer).rewind();
        if(checkChecksum) readChecksum=buf.get();
        
        // Logging
        byte[] recievedBuffer=Arrays.copyOf(msgPayload, minSize);
        // With a checksum, copyOf padded the copy to 65 bytes; the last byte becomes the received
        // checksum, so the log shows the full body plus checksum.
        if(checkChecksum) recievedBuffer[recievedBuffer.length-1]=readChecksum;
        LogManager.getInstance().logMessage(LogManager.MessageType.INTERMSG,LogManager.Direction.FROM_DRONE,recievedBuffer);

        // ---- Start unpacking the message ----
        
        MsgHeader h = new MsgHeader(msgBuffer);
        // Matching is case sensitive: "tx" and "TX" differ.
        switch (h.type) {
            case "GX":
                output = new GxMessage(h, msgBuffer);
                break;

            case "CU":
                output = new CuMessage(h, msgBuffer);
                break;

            case "GS":
                output = new GsMessage(h,msgBuffer);
                break;

            case "AP":
                output = new AutopilotMsg(h, msgBuffer);
                break;

            case "FC":
                output = new FcMessage(h, msgBuffer);
                break;

            case "CT":
                output = new CtMessage(h,msgBuffer);
                break;

            case "tx":
                output = new DefaultPayloadMsg(h,msgBuffer);
                break;

            case "AT":
                output =new TurnMsg(h,msgBuffer);
                break;
		
		    case "HP":
		        output =new HpMessage(h,msgBuffer);
		        break;

            case "ID":
                output = new IdMessage(h, msgBuffer);
                break;

		    case "WP":
		    	output = new WaypointMsg(h, msgBuffer);
		        break;
		
		    case "FZ":
		    	output = new FzMessage(h, msgBuffer);
		        break;
		
		    case "PC":
		    	output = new ControlChannelsMsg(h, msgBuffer);
		        break;
		
		    case "TK":
		    	output = new TimeSyncMsg(h, msgBuffer);
		        break;
		
		    case "CA":
		        output = new CaMessage(h, msgBuffer);
		        break;
		
		    case "PR":
		    	output = new ParamListMsg(h, msgBuffer);
		        break;
		
		    case "AV":
		    	output = new AvMessage(h, msgBuffer);
		        break;
		
		    case "EJ":
		    	output = new EjMessage(h, msgBuffer);
		        break;
		    
		    case "HG":
		    	output =new HgMessage(h,msgBuffer);
		        break;
		    
		    case("PZ"):
		    	output =new PathPointsMsg(h,msgBuffer);
		        break;
		
		    case "MA":
		    	output = new MaMessage(h, msgBuffer);
		        break;
		        
		    case "MB":
		    	output = new BindingMessage(h, msgBuffer);
		        break;

            case "NC":
                output = new TimeoutMessage(h, msgBuffer);
                break;
            case "FP":
                output = new FpMessage(h, msgBuffer);
                break;
            case "PA":
                output = new ZonesMessage(h,msgBuffer);
                break;
            case "TO":
            	output = new PositionMsg(h, msgBuffer);
            	break;
            default:
                // e.g. number 5 is logged as "0x0005".
                String num=String.format(Locale.US,"0x%04x",h.number);
                LogManager.getInstance().logCategories("InterMsg",
            			EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
            			"Unpacking InterMsg type "+h.type+": not implemented ["+num+"]");
                output = null;
        }
        
        // Valid class, but unpacking error
        if(output!=null && !output.valid) {
        	LogManager.getInstance().logCategories("InterMsg",
        			EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
        			"Unpacking InterMsg type "+h.type+": unpacking error!");
        	// A failed body returns null before the checksum is checked, even when the checksum is
        	// also wrong.
        	return null;
        }
        
        // Check checksum
        if(checkChecksum) {
            ((Buffer) msgBuffer).rewind(); // Rewind the buffer so we can re-read the payload
            // An unknown type still reaches this check, so a corrupt frame of unknown type throws
            // instead of returning null.
            byte checksum = computeChecksum(msgBuffer);
            if(readChecksum!=checksum) {
            	throw new MsgFormatException("bad checksum (read " + (readChecksum & 0xff) + " computed "+ (checksum & 0xff) + ") for message "+ h.type+"-"+h.number);
            }
        }

        return output;
    }
	
	// ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
	// Common helpers for many classes derived from InterMsg
	
	// Converts from an unsigned short (stored on 2 bytes stored in the little-endian order) into an int.
	protected static int readUInt16(ByteBuffer buf)
	{ 
		int ret = 0;
        // Little-endian whatever buf.order() says: bytes 0x34, 0x12 give 0x1234 = 4660. Range
        // 0..65535.
        ret = (buf.get() & 0xff); // LSB
        ret |= (buf.get() & 0xff) << 8; // MSB
		return ret;
	}
	
	// Converts from an unsigned int to a long, assuming the input byte array is ordered in little-endian ordering.
	public static long readUInt32(ByteBuffer buf)
	{
		// Returned as a long, so 0xFFFFFFFF stays 4294967295 instead of -1.
		long ret = 0;
		ret = (buf.get() & 0xffL); // LSB
		ret |= (buf.get() & 0xffL) << 8;
		ret |= (buf.get() & 0xffL) << 16;
		ret |= (buf.get() & 0xffL) << 24; // MSB
		return ret;
	}
	
	// Converts the next byteCount bytes from the buffer into a string (US_ASCII). The string is trimmed inside by considering
	// the first \0 character to delimit the end of the string (if present).
	static String readString(ByteBuffer buf, int byteCount) {
		// Always consumes byteCount bytes, even when the NUL comes earlier; with no NUL the whole
		// field is used. e.g. 'A','B',0,'C' gives "AB".
		byte[] tmp=new byte[byteCount];
		buf.get(tmp);
		
		// Look for '\0' character in the array
		int i=0;
		while(i<tmp.length && tmp[i]!=0) i++;
		
		// Convert
		String output = new String(tmp,0, i, StandardCharsets.US_ASCII);
		
		return output;
	}
	
	// A latitude or longitude is stored in an int32, in the little endian ordering, and can be converted into a double using the conversion 1e-7
	static double readCoordinate(ByteBuffer buf) {
		// Follows the buffer's byte order. e.g. 453000000 gives 45.3; the int range limits values
		// to about ±214.75 degrees.
		return buf.getInt()*1e-7;
	}
	
	static void writeCoordinate(ByteBuffer buf, double val) {
		// Rounds to the nearest 1e-7 degree: 45.3 becomes 453000000.
		buf.putInt((int)Math.round(val*1e7));
	}
	
	/**
	 * writes a payload into the proposed buffer
	 * @param buf
	 */
	protected void writePayload(ByteBuffer buf) {
		// With fewer than 60 bytes left or no payload, nothing is written, and the encoder
		// zero-fills the payload area.
		if (buf != null && buf.remaining() >= 60 && payload!=null) payload.encode(buf);
	}
	
	// ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
	
	// Data decoding for received Data
	public static class InterMsgDecoder implements MsgParser {

		@Override
		public List<AbstractMsg> parse(byte[] buffer, int startIndex, int count) throws MsgFormatException {
			// Rejects null, negative arguments and a range running past the array end.
			if (buffer == null || count < 0 || startIndex < 0 || startIndex + count > buffer.length)
				throw new MsgFormatException("Bad input");

			// Only a capacity hint: one entry per 67 input bytes.
			List<AbstractMsg> recievedMessages = new ArrayList<>(count/FRAME_SIZE);
			
			// Exploration in the buffer
			ByteBuffer decodingBuffer=ByteBuffer.wrap(buffer, startIndex, count);
			((Buffer) decodingBuffer).position(startIndex); // Start reading from startIndex
			
			while(decodingBuffer.remaining()>0) {
				InterMsg ms = null;
				
				// See if the data starts with the synchronization bytes, and skip them in case it does
				boolean syncBytesFound=false;
				// Scans one byte at a time. If no sync pair turns up, the rest of the input is
				// dropped and parsing ends.
				for(int i=0, n=decodingBuffer.remaining()-SYNC_BYTES.length;i<n;i++) {
					if(!syncBytesFound) {
						if(hasSyncBytes(decodingBuffer)) {
							syncBytesFound=true;
							((Buffer) decodingBuffer).position(decodingBuffer.position()+SYNC_BYTES.length);
						}
						// Otherwise we just keep looking for the next synchronization bytes (1 byte offset)
						else ((Buffer) decodingBuffer).position(decodingBuffer.position()+1);
					}
				}
				
				// Exit upon error
				if(!syncBytesFound) break;
				
				// Unpack
				int posRegistered=decodingBuffer.position();
				try {
					// On success the position sits past the checksum byte, ready for the next
					// frame.
					ms = unpackChecked(decodingBuffer);
				} catch (MsgFormatException e) {
					StringWriter writer=new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					String ex=writer.toString();
					LogManager.getInstance().logCategories(
		        			"InterMsgDecoder",
		        			EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
		        			"Error deserializing data buffer from Command and Control Link: "+ex
		        	);
					// The search resumes one byte past the sync pair, so a frame starting inside
					// the rejected bytes can still be found.
					ms = null;
					((Buffer) decodingBuffer).position(posRegistered+1);
				}
				
				// A null without an exception (unknown type or body error) has still consumed the
				// whole frame, so scanning continues after it.
				if(ms != null) {
					// If a message has been read, queue it and continue the loop
					ms.frameOffset=posRegistered-SYNC_BYTES.length;
					ms.frameLength = decodingBuffer.position()-ms.frameOffset;
					recievedMessages.add(ms);
				}
			}
			return recievedMessages;
		}
		
	}
	// ---------------------------------------------------------------------------
	
	// Data encoding for sent data
	public static class InterMsgEncoder implements PayloadCodec {
			
		@Override
		public byte[] pack(AbstractMsg msg, byte[] buffer, int offset) throws MsgFormatException {
			return encodeFrame(msg, buffer, offset, false);
		}

		@Override
		public int getPayload() {
			// Returns the sync prefix length, 2.
			return SYNC_BYTES.length;
		}
		
		/**
		 * raw gives only the 64-byte body; otherwise a 67-byte frame. With a caller buffer the
		 * frame is written at offset and the whole array is returned; with null, a new array of
		 * exactly the frame size. A null msg returns null.
		 */
		public byte[] encodeFrame(AbstractMsg msg, byte[] buffer, int offset, boolean raw) throws MsgFormatException {
			if (msg == null)
				return null;

			// Check that a provided buffer is large enough
			int requiredSize=raw ? 64:FRAME_SIZE;
			if (buffer != null && buffer.length < offset+requiredSize)
				throw new MsgFormatException("Cannot reuse buffer: too small!");
			
			if(!(msg instanceof InterMsg))
				throw new MsgFormatException("Wrong input class: found " + msg.getClass() + ", expected InterMsgEncoder");
			
			InterMsg ourMsg = (InterMsg) msg;
			
			// Instantiate a dedicated buffer if not provided
			ByteBuffer buf;
			if(buffer!=null) {
				// computeChecksum indexes buf.array() by position, so buffer positions must equal
				// array indices; wrap without an offset and allocate both keep that.
				buf=ByteBuffer.wrap(buffer);
				((Buffer) buf).position(offset);
			}
			else {
				buf=ByteBuffer.allocate(requiredSize);
				((Buffer) buf).rewind();
			}
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			// Write the synchronization bytes
			if(!raw) for(byte b:SYNC_BYTES) buf.put(b);
			
			// Write the header
			int startPayload=buf.position();
			// startPayload marks the header start, so the checksum covers header plus payload.
			ourMsg.header.write(buf);
			
			int endPayload=buf.position();
			
			// Write the payload
			ourMsg.writePayload(buf);
			
			// If the payload has not been fully written, fill it with zeros
			for(int i=buf.position();i<endPayload+60;i++) buf.put((byte)0);
			
			// Add the checksum
			if(!raw) {
				// Compute the checksum (over the header + payload) and add it at the end.
				int endBuf=buf.position();
				
				// Compute the checksum in the byte stream
				((Buffer) buf).position(startPayload);
				// The position is restored after the XOR, and the absolute put below leaves it
				// unchanged.
				byte checksum =computeChecksum(buf);
				
				// Set back the checksum at the end
				buf.put(endBuf, checksum);
			}
			
			// Simulate a byte[] return
			byte[] output=buf.array();
			
			// Logging
			byte[] emittedBuffer=Arrays.copyOf(output,output.length);
			// The log gets the whole backing array, including bytes outside the frame when a
			// caller buffer was given.
			LogManager.getInstance().logMessage(LogManager.MessageType.INTERMSG,LogManager.Direction.TO_DRONE,emittedBuffer);
			
			return output;
		}
		
		@Override
		public String getName() {
			return "InterMsgEncoder";
		}
	}
    
	// ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
	
	private static byte computeChecksum(ByteBuffer buf) {
		// XOR of the sync bytes and the 64 bytes from the current position, read from the backing
		// array; 64 bytes must exist there. Being an XOR, it does not notice swapped bytes.
		int startIndex = buf.position();
		byte checksum = 0x00;
		for (byte b:SYNC_BYTES) checksum ^= b;
		for (int i=startIndex; i<startIndex+4+60; ++i) checksum ^= buf.array()[i];
		((Buffer) buf).position(startIndex); // Restore the position
		return checksum;
	}
    
    private static InterMsg unpackChecked(ByteBuffer buf) throws MsgFormatException {
    	return unpack(buf, true);
    }
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    // Child classes MUST implement this method
    protected abstract boolean unpackBody(ByteBuffer buf);
    
	@Override
	public InterMsg getPayload() {
		return this;
	}
	
	public int getPrefixLength() {
		// Equals the 4 bytes MsgHeader writes: two type characters and a 16-bit number.
		return 4;
	}
	

}
