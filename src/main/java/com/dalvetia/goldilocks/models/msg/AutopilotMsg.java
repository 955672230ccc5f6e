/*
 * Defines the "AP" family of inter-messages, which carry autopilot sub-messages. A received frame
 * reaches the decoding constructor, where the InterMsg superclass calls unpackBody to pick a
 * payload class from the header number. An outgoing message is built with the public constructor,
 * which attaches an empty payload; its public fields are set before InterMsgEncoder writes it.
 * Numbers 0, 4 and 6 are valid but carry no payload.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class AutopilotMsg extends InterMsg {	
	
	/**
	 * This is the decoding process
	 * @param header Header
	 * @param buf Data to decode
	 */
	AutopilotMsg(MsgHeader header, ByteBuffer buf) {
		super(header, buf);
	}
	
	/**
	 * This is the encoding process
	 * @param msgType SubType of AutopilotMsg
	 */
	public AutopilotMsg(int msgType) {
		super("AP",msgType);
		// Numbers other than 5, 7 and 8 leave payload null, so writePayload writes nothing and
		// encodeFrame fills all 60 payload bytes with zeros.
		switch(msgType) {
			case 5 : payload=new LocationPayload();break;
			case 7 : payload=new CounterPayload();break;
			case 8 : payload=new GotoPayload();break;
		}
	}
	
	
	@Override
	protected boolean unpackBody(ByteBuffer buf) {
		
		boolean ret=true;
		
		switch(header.number){
			case 0: break;
			case 4: break;
			case 5: payload=new LocationPayload(buf);   break;
			case 6: break;
			case 7: payload=new CounterPayload(buf);    break;
			case 8: payload=new GotoPayload(buf);   break;
			// Any other number marks the message invalid, so InterMsg.unpack logs a second error
			// and returns null instead of the message.
			default: ret=false;
                LogManager.getInstance().logCategories("MsgAP",
            			EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
            			"Unpacking not implemented for num "+header.number);
				break;
		}
		
		return ret;
	}
	
 // ---------------------------------------------------------------------------
    
    public static final class GotoPayload extends Payload {
    	public FlightConstants.GotoAction action; 
    	

    	GotoPayload() {}
    	GotoPayload(ByteBuffer buf) {
   			super(buf);
    	}
    	
    	@Override
    	public void reset() {
    		action=FlightConstants.GotoAction.GOTO;
    	}
    	
    	@Override
    	public void decode(ByteBuffer buf) {
    		// The action travels as a float and is rounded to the nearest int before lookup, so
    		// 1.9999 becomes 2.
    		action=FlightConstants.GotoAction.fromInt((int)Math.round(buf.getFloat()));
    	}

    	@Override
    	public void encode(ByteBuffer buf) {
    		buf.putFloat(action.value);
    	}
    	
    	@Override
    	public String describe() {
    		return action+"";
    	}
    }
    
 // ---------------------------------------------------------------------------
    
    public static final class LocationPayload extends Payload {
    	public double latitude;
        public double longitude; 
    	

    	LocationPayload() {}
    	LocationPayload(ByteBuffer buf) {
   			super(buf);
    	}
    	
    	@Override
    	public void reset() {
    		latitude=-9999;
    		longitude=-9999;
    	}
    	
    	@Override
    	public void decode(ByteBuffer buf) {
    		// Each coordinate is a little-endian int32 in units of 1e-7 degree, so a raw 465000000
    		// reads as 46.5; latitude comes before longitude.
    		latitude=readCoordinate(buf);
    		longitude=readCoordinate(buf);
    	}

    	@Override
    	public void encode(ByteBuffer buf) {
    		writeCoordinate(buf, latitude);
    		writeCoordinate(buf, longitude);
    	}
    	
    	@Override
    	public String describe() {
    		return latitude+" "+longitude;
    	}
    }
    
 // ---------------------------------------------------------------------------
    
    public static final class CounterPayload extends Payload {
    	public int count; 

    	CounterPayload() {}
    	CounterPayload(ByteBuffer buf) {
   			super(buf);
    	}
    	
    	@Override
    	public void reset() {
    		count=0;
    	}
    	
    	@Override
    	public void decode(ByteBuffer buf) {
    		// The count travels as a float, which holds integers exactly only up to 16,777,216;
    		// larger counts lose their low digits.
    		count=Math.round(buf.getFloat());
    	}

    	@Override
    	public void encode(ByteBuffer buf) {
    		buf.putFloat(count);
    	}
    	
    	@Override
    	public String describe() {
    		return count+"";
    	}
    }
    
}
