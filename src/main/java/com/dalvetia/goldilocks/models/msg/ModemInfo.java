package com.dalvetia.goldilocks.models.msg;

import java.security.InvalidParameterException;

/**
 * Parsed modem status.
 */
public class ModemInfo {
	private boolean timeoutError;
	private boolean safetyError;
	private boolean linkError;
	public  ModemType modemType; // Default: unknown
	public  LinkType linkType; // Default: unknown
	public  ModemState state; // Default: unknown
	public  int batteryPercent;
	public  int slotCount;
	int rssi;
	int temperature;
	private Region region;
	
	// This class is to be instantiated either with the no args constructor, or from the buffer
	
	ModemInfo() {
		// The region stays null and slotCount 0 until the byte-array constructor fills them.
		super();
		modemType=ModemType.UNKNOWN;
		linkType=LinkType.UNKNOWN;
		state=ModemState.UNKNOWN;
		temperature=128;
		rssi=127;
		batteryPercent=0;
	}
	
	
	ModemInfo(byte[] modemStatus) {
		
		this();
		
		if (modemStatus == null)
			throw new NullPointerException();
		
		// Exactly 7 bytes: type, link, state and slot nibbles, flags, battery, rssi, temperature.
		if (modemStatus.length != 7)
			throw new InvalidParameterException("Input data must be 7 bytes long (actual" + modemStatus.length + ")!");
		
		// Init
		modemType=ModemType.fromInt(modemStatus[0]&0xff);
		linkType=LinkType.fromInt(modemStatus[1]&0xff);
		// Byte 2 holds two nibbles: 0x36 gives state 6 (CONNECTED) and slotCount 3, so slotCount
		// is 0..15.
		state=ModemState.fromInt(modemStatus[2]&0x0f);
		slotCount=(modemStatus[2]&0xf0)>>4;
		
		// 3rd byte is for errors
		BitField errField=new BitField(0xff&((long) modemStatus[3]));
		
		// Copy the data
		timeoutError=errField.isBitSet(0);
		safetyError=errField.isBitSet(1);
		linkError=errField.isBitSet(2);
		
		// Is this FCC or CE?
		region=Region.fromBoolean(errField.isBitSet(3));
		
		// Finally, other elements
		batteryPercent=modemStatus[4]&0xff;
		// Battery, rssi and temperature are read as unsigned bytes, 0..255.
		rssi=modemStatus[5]&0xff;
		temperature=modemStatus[6]&0xff;
		
	}
	

	// General message describing the modem infos
	@Override
	public String toString() {
		// The region and slotCount are not shown; the error letters appear in the order S, T, L.
		String descr=modemType+"."+linkType+" "+state+" errors{";
		if(safetyError) descr+="S";
		if(timeoutError) descr+="T";
		if(linkError) descr+="L";
		descr+="} "+batteryPercent+"%, "+rssi+", "+temperature+"C";
		
		return descr; 
	}
	
	/**
	 * True if the modem is on or off, as we know it is there
	 */
	public boolean isKnown() {
		// True as soon as any one of the three fields holds a known value.
		return modemType!=ModemType.UNKNOWN || linkType!=LinkType.UNKNOWN || state!=ModemState.UNKNOWN;
	}
	
	/**
	 * True if the modem enables GUI usability of the modem
	 */
	public boolean isUsable() {
		// Equivalent to isKnown() with a state other than DISABLED; NOT_DETECTED counts as usable.
		return isKnown() && (state==ModemState.NOT_DETECTED || (state!=ModemState.DISABLED));
	}
	
	/**
	 * True if both modems behave the same (ie. SR71 and Bullet are the same)
	 * @param modem1 first modem to compare
	 * @param modem2 second modem to compare
	 */
	public static boolean isSameModem(ModemInfo modem1,ModemInfo modem2) {
		// Accounts for null and unknown modems
		boolean retVal;
		// Same types match, including two UNKNOWN modems. Every check is symmetric in its
		// arguments.
		if(modem1==null || modem2==null) retVal=false;
		
		// If the modems are the same, we are good
		else if(modem1.modemType==modem2.modemType) retVal=true;
		
		// If both devices are GSM, this is good
		else if(modem1.linkType==LinkType.GSM && modem2.linkType==LinkType.GSM) retVal=true;
		
		// If both devices are bullet and Sr71, they behave practically the same
		else if((modem1.modemType==ModemType.BULLET_M2 && modem2.modemType==ModemType.SR71)||
				(modem1.modemType==ModemType.SR71 && modem2.modemType==ModemType.BULLET_M2)) retVal=true;
		
		//Otherwise we think it is different
		else retVal=false;
		
		return retVal;
	}

	/**
	 * Modem link type
	 */
	
	public enum LinkType {
		UNKNOWN(0),
		SAFETY(1),
		C2(2),
		C2_DATA(3),
		GSM(4), 
		IRIDIUM(5),
		SATBEAR(6),
		GROUND_CONNECTION(7);
		
		public final int value;
	    
	    LinkType(int value) {
	        this.value = value;
	    }

		// Get an enum type from an index
		public static LinkType fromInt(int intValue) {
	        // Linear search over values; an unmatched code returns UNKNOWN.
	        for (LinkType current : LinkType.values()) {
	            if (current.value == intValue) {
	                return current;
	            }
	        }
	        // By default: unknown
	        return UNKNOWN;
	    }
	}
	
	/**
	 * Modem hardware type
	 */
	public enum ModemType {
		UNKNOWN(0),
		XBEE_SAFETY(1),
		XBEE_868(2),
		XBEE_900(3),
		BULLET_M2(4),
		SR71(5),
		COBHAM_NET_NODE(6),
		HUAWEI_ME909U_521(7),
		IRIDIUM(8),
		KASAT(9),

		GROUND_CONNECTION( 10),
		COMPEX_WLE200N2_23(11),
		UBLOX_TOBY_L200(12),
		UBLOX_TOBY_L210(13);
		

		
		public final int value;
	    
	    ModemType(int value) {
	        this.value = value;
	    }

		// Get an enum type from an index
		public static ModemType fromInt(int intValue) {
	        for (ModemType current : ModemType.values()) {
	            if (current.value == intValue) {
	                return current;
	            }
	        }
	        // By default: unknown
	        return UNKNOWN;
	    }
		
		// True for the communication modem types
		public boolean isComModem() {
			// UNKNOWN, XBEE_SAFETY, IRIDIUM and KASAT are excluded.
			return this==XBEE_868 || this==XBEE_900 || this==BULLET_M2 || this==SR71 || this==COBHAM_NET_NODE || this==HUAWEI_ME909U_521 || this==GROUND_CONNECTION || this==COMPEX_WLE200N2_23 || this==UBLOX_TOBY_L200 || this==UBLOX_TOBY_L210;
		}
	 }
	
	/**
	 * Cell network generations
	 */
	public enum CellGeneration {
		UNKNOWN(0),
		CELL_2G(1),
		CELL_2_5G(2),
		CELL_2_75G(3),
		CELL_3G(4),
		CELL_3_5G(5),
		CELL_3_75G(6),
		CELL_3_9G(7),
		CELL_4G(8);
		
		private final int value;
		
		CellGeneration(int value) {
			this.value = value;
		}

		public static CellGeneration fromInt(int intValue) {    
			for (CellGeneration current : CellGeneration.values()) {
				if (current.value == intValue) {
					return current;
				}
			}
			// By default: unknown
			return UNKNOWN;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Modem Status
	 */
	public enum ModemState {
		UNKNOWN(0),
		NOT_DETECTED(1),
		DISABLED(2),
		NOT_CONFIGURED(3),
		READY(4),
		REJECTED(5),
		CONNECTED(6);
		
		public final int value;
	    
	    ModemState(int value) {
	        this.value = value;
	    }
	    
	    // Get an enum type from an index
	 	public static ModemState fromInt(int intValue) {
	 		
	         for (ModemState current : ModemState.values()) {
	             if (current.value == intValue) {
	                 return current;
	             }
	         }
	         // By default: unknown
	         return UNKNOWN;
	     }
	}	
	
	/**
	 * Regional modem code
	 */
	public enum Region {FCC,CE;

		/**
		 * The flag read by isBitSet(3): true gives CE, false FCC.
		 */
		static Region fromBoolean(boolean isEurope) {
			if(isEurope) return CE;
			else return FCC;
		}
	}
	
}
