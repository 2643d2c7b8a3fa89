/*
 * Decodes a single battery power-state byte into four independent two-bit fields, each mapped to
 * its own enum: present, discharging, charging and critical level. Each enum turns a raw code into
 * a constant through fromCode. Any code it does not list becomes UNKNOWN. Fields are final and set
 * only by the constructors, so an instance never changes after it is built.
 */
package com.prinonor.connector.data;

public class BTLEBatteryPowerState
{
	/**
	 * The four codes 0 to 3 cover every value a two-bit field can hold, so a masked field always
	 * matches a constant.
	 */
	public enum Present {
		UNKNOWN( 0x00 ),
		NOT_SUPPORTED( 0x01 ),
		NOT_PRESENT( 0x02 ),
		PRESENT( 0x03 ),
		;

		/**
		 * A linear search over the cached VALUES array. A code outside 0 to 3 matches no constant
		 * and falls back to UNKNOWN instead of throwing.
		 */
		public static Present fromCode( int code )
		{
			for( Present present : VALUES )
				if( present.getCode() == code )
					return present;
			return UNKNOWN;
		}

		public int getCode()
		{
			return mCode;
		}

		private final int mCode;

		/**
		 * Cached once because values() returns a new array on every call, and fromCode runs four
		 * times per decoded byte.
		 */
		private static final Present[] VALUES = Present.values();

		private Present( final int code )
		{
			this.mCode = code;
		}
	}

	public enum Charging {
		UNKNOWN( 0x00 ),
		NOT_CHARGEABLE( 0x01 ),
		NOT_CHARGING( 0x02 ),
		CHARGING( 0x03 ),
		;

		public static Charging fromCode( int code )
		{
			for( Charging charging : VALUES )
				if( charging.getCode() == code )
					return charging;
			return UNKNOWN;
		}

		public int getCode()
		{
			return mCode;
		}

		private final int mCode;

		private static final Charging[] VALUES = Charging.values();

		private Charging( final int code )
		{
			this.mCode = code;
		}
	}

	public enum Discharging {
		UNKNOWN( 0x00 ),
		NOT_SUPPORTED( 0x01 ),
		NOT_DISCHARGING( 0x02 ),
		DISCHARGING( 0x03 ),
		;

		public static Discharging fromCode( int code )
		{
			for( Discharging charging : VALUES )
				if( charging.getCode() == code )
					return charging;
			return UNKNOWN;
		}

		public int getCode()
		{
			return mCode;
		}

		private final int mCode;

		private static final Discharging[] VALUES = Discharging.values();

		private Discharging( final int code )
		{
			this.mCode = code;
		}
	}

	public enum Critical {
		UNKNOWN( 0x00 ),
		NOT_SUPPORTED( 0x01 ),
		GOOD_LEVEL( 0x02 ),
		CRITICALLY_LOW_LEVEL( 0x03 ),
		;

		public static Critical fromCode( int code )
		{
			for( Critical charging : VALUES )
				if( charging.getCode() == code )
					return charging;
			return UNKNOWN;
		}

		public int getCode()
		{
			return mCode;
		}

		private final int mCode;

		private static final Critical[] VALUES = Critical.values();

		private Critical( final int code )
		{
			this.mCode = code;
		}
	}

	// each state occupies two bits of the power state byte
	public BTLEBatteryPowerState( byte fromBattery )
	{
		// The 0x03 mask keeps only two bits, so the sign extension of a negative byte cannot leak
		// in. Example: 0xBB (1011 1011) gives present 3 PRESENT, discharging 2 NOT_DISCHARGING,
		// charging 3 CHARGING and critical 2 GOOD_LEVEL.
		mPresent = Present.fromCode( ( fromBattery >> 0 ) & 0x03 );
		mDischarging = Discharging.fromCode( ( fromBattery >> 2 ) & 0x03 );
		mCharging = Charging.fromCode( ( fromBattery >> 4 ) & 0x03 );
		mCritical = Critical.fromCode( ( fromBattery >> 6 ) & 0x03 );
	}

	/**
	 * Takes the already decoded values as given, with no check for null.
	 */
	protected BTLEBatteryPowerState( Present present, Discharging discharging, Charging charging, Critical critical )
	{
		mPresent = present;
		mDischarging = discharging;
		mCharging = charging;
		mCritical = critical;
	}

	/**
	 * All four fields start as UNKNOWN, for when no power-state byte has been read.
	 */
	public BTLEBatteryPowerState()
	{
		mPresent = Present.UNKNOWN;
		mDischarging = Discharging.UNKNOWN;
		mCharging = Charging.UNKNOWN;
		mCritical = Critical.UNKNOWN;
	}

	public Present getPresent()
	{
		return mPresent;
	}

	public Charging getCharging()
	{
		return mCharging;
	}

	public Discharging getDischarging()
	{
		return mDischarging;
	}

	public Critical getCritical()
	{
		return mCritical;
	}

	@Override
	public String toString()
	{
		return "BTLEBatteryPowerState [present=" + mPresent + ", charging=" + mCharging + ", discharging="
				+ mDischarging + ", critical=" + mCritical + "]";
	}

	protected final Present mPresent;
	protected final Discharging mDischarging;
	protected final Charging mCharging;
	protected final Critical mCritical;
}
