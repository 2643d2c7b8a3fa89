/*
 * Integer-coded enums for bike type, crank position, crank pairing, crank type and crank model,
 * plus the bit offsets of the fields packed into the capability byte that DeviceCapabilities
 * builds. Every lookup method walks values() and returns null when no constant has the code, so
 * callers must handle null. BikeType uses one numbering, and toV3 maps it onto BikeTypeV3, where
 * some of the same kinds of bike carry different codes above 4.
 */
package stages;

@SuppressWarnings("unused")
abstract public class BikePowerTypes {

	/**
	 * Codes 0 to 4 match BikeType; from 5 upward the two numberings differ.
	 */
	public enum BikeTypeV3 {
		V3_BIKE_TYPE_GENERAL(0, "GENERAL"),
		V3_BIKE_TYPE_ROAD(1, "ROAD"),
		V3_BIKE_TYPE_TRACK(2, "TRACK"),
		V3_BIKE_TYPE_MOUNTAIN(3, "MOUNTAIN"),
		V3_BIKE_TYPE_BMX(4, "BMX"),

		V3_BIKE_TYPE_IC(5, "IC BIKE"),
		V3_BIKE_TYPE_IC_RPM(6, "IC RPM"),
		V3_BIKE_TYPE_IC_RHYTHM(7, "IC RHYTHM"),
		V3_BIKE_TYPE_IC_SOUL(8, "IC SOUL"),
		V3_BIKE_TYPE_IC_SOUL_HOME(9, "IC SOUL HOME"),

		V3_BIKE_TYPE_SMART(10,"SMART");

		public final int val;
		public final String name;

		private BikeTypeV3 (final int value, final String name) {
			this.val = value;
			this.name = name;
		}

		/**
		 * Returns null for any code without a constant, such as 11 or -1.
		 */
		public static BikeTypeV3 fromInt(final int val) {
			for(BikeTypeV3 bt:BikeTypeV3.values())
			{
				if(bt.val == val)
					return bt;
			}
			return null;
		}
		/**
		 * Returns the display label, so printing a constant gives text such as "IC BIKE" rather
		 * than its identifier.
		 */
		public String toString() {
			return this.name;
		}
	}

	public enum BikeType {
		STAGES_BIKE_TYPE_GENERAL(0, "GENERAL"),
		STAGES_BIKE_TYPE_ROAD(1, "ROAD"),
		STAGES_BIKE_TYPE_TRACK(2, "TRACK"),
		STAGES_BIKE_TYPE_MOUNTAIN(3, "MOUNTAIN"),
		STAGES_BIKE_TYPE_BMX(4, "BMX"),

		STAGES_BIKE_TYPE_ROAD_RIGHT(5, "ROAD RIGHT"),
		STAGES_BIKE_TYPE_IC(6, "IC BIKE"),
		STAGES_BIKE_TYPE_TRACK_RIGHT(7, "TRACK RIGHT"),
		STAGES_BIKE_TYPE_IC_RPM(8, "IC RPM"),
		/**
		 * No constant has code 9, so a lookup of 9 returns null.
		 */
		STAGES_BIKE_TYPE_IC_2(10, "IC BIKE 2");
		public final int val;
		public final String name;

		private BikeType(int value, String name) {
			this.val = value;
			this.name = name;
		}

		public static BikeType getBikeTypeFromCapability(int val) {
			for(BikeType bt:BikeType.values())
			{
				if(bt.val == val)
					return bt;
			}
			return null;
		}

		/**
		 * Only the seven kinds with a V3 counterpart are mapped; ROAD_RIGHT, TRACK_RIGHT and IC_2
		 * give null. A null argument makes the switch throw NullPointerException.
		 */
		public static BikeTypeV3 toV3(BikeType t) {
			switch (t) {
				case STAGES_BIKE_TYPE_GENERAL:
					return BikeTypeV3.V3_BIKE_TYPE_GENERAL;
				case STAGES_BIKE_TYPE_ROAD:
					return BikeTypeV3.V3_BIKE_TYPE_ROAD;
				case STAGES_BIKE_TYPE_TRACK:
					return  BikeTypeV3.V3_BIKE_TYPE_TRACK;
				case STAGES_BIKE_TYPE_MOUNTAIN:
					return BikeTypeV3.V3_BIKE_TYPE_MOUNTAIN;
				case STAGES_BIKE_TYPE_BMX:
					return BikeTypeV3.V3_BIKE_TYPE_BMX;
				case STAGES_BIKE_TYPE_IC:
					return BikeTypeV3.V3_BIKE_TYPE_IC;
				case STAGES_BIKE_TYPE_IC_RPM:
					return BikeTypeV3.V3_BIKE_TYPE_IC_RPM;
				default:
					return null;
			}
		}
	}


	public enum CrankPosition {
		LEFT(0),
		RIGHT(1);
		public final int val;

		private CrankPosition(final int val) {
			this.val = val;
		}

		public static CrankPosition fromInt(final int val) {
			for(CrankPosition cp:CrankPosition.values()) {
				if(cp.val == val) {
					return cp;
				}
			}
			return null;
		}

		/**
		 * Maps code 0 to "Left" and code 1 to "Right".
		 */
		public String toString() {
			switch (this.val) {
				case 0:
					return "Left";
				case 1:
					return "Right";
				default:
					return "Unknown";
			}
		}
	}
	
	public enum CrankPairing {
		SOLO(0),
		DUO(1);
		
		public final int val;
		
		private CrankPairing(final int val) {
			this.val = val;
		}
		
		public static CrankPairing fromInt(final int val) {
			for(CrankPairing cp:CrankPairing.values()) {
				if(cp.val == val) {
					return cp;
				}
			}
			return null;
		}
	}
	
	/**
	 * These codes occupy two bits at crankTypePos in the capability byte, so the four constants
	 * use every value those bits can hold.
	 */
	public enum CrankType {
		STAGES_CRANK_TYPE_STANDARD(0),
		STAGES_CRANK_TYPE_LEFT_PEDAL(1),
		STAGES_CRANK_TYPE_RIGHT_PEDAL(2),
		STAGES_CRANK_TYPE_FAUX_RIGHT_PEDAL(3);
		
		public final int val;
		
		private CrankType(final int val) {
			this.val = val;
		}
		
		public static CrankType getCrankTypeFromCapability(final int val) {
			for(CrankType ct:CrankType.values()) {
				if(ct.val == val) {
					return ct;
				}
			}
			return null;
		}
	}
	
	public enum CrankModel {
		GENERIC(0,"GENERIC"),
		DA9000L(1,"DA 9000L"),
		DA9000R(2,"DA 9000R"),
		DA9100L(3,"DA 9100L"),
		DA9100R(4,"DA 9100R"),
		Ultegra6800L(5,"Ultegra 6800L"),
		Ultegra6800R(6,"Ultegra 6800R"),	
		UltegraR8000L(7,"Ultegra R8000L"),
		UltegraR8000R(8,"Ultegra R8000R"),
		StagesICL(9,"Stages ICL"),
		StagesICR(10,"Stages ICR");

		public final int val;
		public final String name;

		private CrankModel (int val, String name) {
			this.val = val;
			this.name = name;
		}

		public static CrankModel getCrankModelFromInt(final int val) {
			for (CrankModel tm : CrankModel.values()) {
				if (tm.val == val) {
					return tm;
				}
			}
			return null;
		}
	}

	/**
	 * Bit offsets in the capability byte: the bike type sits in bits 0 to 3, the crank type in
	 * bits 4 and 5, and the crank flags from bit 6 up.
	 */
	final static public int bikeTypePos = 0;
	final static public int crankTypePos = 4;
	final static public int crankFlagsPos = 6;
}
