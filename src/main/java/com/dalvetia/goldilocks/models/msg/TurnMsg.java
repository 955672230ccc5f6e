/*
 * Defines the "AT" family of inter-messages, in which only number 3 carries a payload: a turn
 * target with position, altitude, heading and turn direction. Received frames are decoded through
 * unpackBody, which the InterMsg constructor calls. The public constructor prepares an outgoing
 * message whose TurnTarget fields are set before encoding.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Locale;

public class TurnMsg extends InterMsg{

	/**
	 * This is the creation of a message
	 * @param type type of TurnMsg
	 */
	public TurnMsg(int type) {
		super("AT",type);
		payload=null;
		
		switch(type) {
			case 3:payload=new TurnTarget();break;
		}
	}
	
	/**
	 * This is the decoding of a message
	 * @param header header of the message
	 * @param body collected data
	 */
	TurnMsg(MsgHeader header,ByteBuffer body) {
		super(header, body);
	}

    public static class TurnTarget extends Payload {
        public double latitude, longitude;
        public float altitude, heading;
        public TurnDirection direction;

		TurnTarget() {}
		TurnTarget(ByteBuffer buf) {
			super(buf);
		}

		@Override
        public void decode(ByteBuffer buf) {
			latitude = readCoordinate(buf);
			longitude = readCoordinate(buf);
			altitude = buf.getFloat();
			heading = buf.getFloat();
			// Fields are read in the order encode writes them: two scaled int32 coordinates, two
			// floats, then an int32 direction, which uses 20 of the 60 payload bytes.
			direction = TurnDirection.fromInt(buf.getInt());
        }

		@Override
        public void encode(ByteBuffer buf) {
			writeCoordinate(buf, latitude);
			writeCoordinate(buf, longitude);
			buf.putFloat(altitude);
			buf.putFloat(heading);
			buf.putInt(direction.value);
        }

		@Override
        public void reset() {
        }
        
        @Override
        public String describe() {
        	// Locale.US keeps the decimal separator a dot; the position prints with 8 decimals and
        	// the altitude with 1, while the heading uses the default float form.
        	String descr=String.format(Locale.US,"[%.8f,%.8f,%.1f]", latitude,longitude,altitude) + " " + heading;
        	descr+= " " + direction;
        	return descr;
        }
    }
    
    public enum TurnDirection {
    	LEFT_TURN(0), RIGHT_TURN(1);

      int value;
      TurnDirection (int val) {value = val;}
        
      static TurnDirection fromInt(int val) {
    	  // Only 0 maps to LEFT_TURN; any other value, such as 5, gives RIGHT_TURN.
    	  if(val==LEFT_TURN.value) return LEFT_TURN;
    	  else return RIGHT_TURN;
      }
    }

	@Override
	protected boolean unpackBody(ByteBuffer buf) {
		payload=null;
		int ret = 1;
		switch (header.number) {
            case 2: {
                payload=null;
                break;
            }
            case 3: {
                payload =new TurnTarget(buf);
                break;
            }
            default:
                LogManager.getInstance().logCategories("MsgAT",
    			EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
    			"Unpacking not implemented for num "+header.number);
                // A zero result becomes false below, so InterMsg.unpack drops the message; number
                // 2 stays valid with no payload.
                ret = 0;
                break;
        }
		return ret>0;
	}
    
}
