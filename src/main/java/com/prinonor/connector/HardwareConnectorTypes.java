package com.prinonor.connector;

import android.util.SparseArray;

public class HardwareConnectorTypes {

	/**
	 * Represents one of the networks supported by this SDK.
	 *
	 */
	public enum NetworkType {
		/**
		 * Represent the Bluetooth Low Energy network.
		 *
		 */
		BTLE(0, "BTLE"),
		/**
		 * Represent the ANT network.
		 *
		 */
		ANT(1, "ANT"),
		/**
		 * Represent the GPS satellite navigation system.
		 *
		 */
		GPS((byte) 2, "GPS"),
        /**
         * Simulated GPS
         */
        SIM(3, "SIM"),
        /**
         * Internal Sensors
         */
        INTERNAL(4, "INTERNAL");

		/**
		 * Cached once, because values() returns a new array on every call.
		 */
		public static final NetworkType[] VALUES = values();
		private static SparseArray<NetworkType> CODE_LOOKUP = new SparseArray<NetworkType>();

		static {
			// A duplicate code fails class loading with AssertionError, so keep codes unique when
			// adding networks.
			for (final NetworkType value : VALUES) {
				if (CODE_LOOKUP.indexOfKey(value.code) >= 0)
					throw new AssertionError("Non unique code");
				CODE_LOOKUP.put(value.code, value);
			}
		}

		private final int code;
		private final String key;

		/**
		 * GPS passes a byte literal, which is widened to int here, so its code is still 2.
		 */
		NetworkType(int code, String key) {
			this.code = code;
			this.key = key;
		}

		/**
		 * Returns an unique code that can be used to identify
		 * this network.
		 */
		public int getCode() {
			return code;
		}

		/**
		 * Returns the {@link NetworkType} associated with
		 * {@code code} or {@code null} if it doesn't match any.
		 *
		 * @param code a {@link NetworkType#getCode() unique code state identifier}.
		 */
		public static NetworkType fromCode(int code) {
			// Returns null for codes that match no network, such as negative values.
			return CODE_LOOKUP.get(code);
		}

		public String getKey() {
			return key;
		}

        public boolean isBtle() {
            return this == BTLE;
        }

        public boolean isAnt() {
            return this == ANT;
        }

        public boolean isSim() {
            return this == SIM;
        }

        public boolean isGps() {
            return this == GPS;
        }

        public boolean isInternal() { return this == INTERNAL; }
	}

	/**
	 * The different types of sensors.
	 *
	 */
	public enum SensorType {
		BIKE_POWER,
		BIKE_SPEED,
		BIKE_CADENCE,
		BIKE_SPEED_CADENCE,
		FOOTPOD,
		HEARTRATE,
		DISPLAY,
		GPS,
		BOLT,
        BAROM,
        TEMP,
		ACCEL,
        ANCS,
        FITNESS_EQUIP,
        BIKE,
        STAGES,
	}
}
