/*
 * Declares a debugging capability that delivers raw power-sensor integers as timestamped Data
 * snapshots. Snapshots go to listeners and can also be read back with getRawData.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimeInstant;

/**
 * Debugging Raw Data
 *
 */
public interface RawData extends Capability {
	public static class Data extends Capability.Data {
		private final int instantPower;
		private final int accumulatedTorque;
		private final int cadenceTicks;
		private final int instantCadence;

		/**
		 * Stores the four ints exactly as given, with no range checks or unit conversion.
		 */
		public Data(TimeInstant time, int instantPower, int accumulatedTorque, int cadenceTicks, int instantCadence) {
			super(time);

			this.instantPower = instantPower;
			this.accumulatedTorque = accumulatedTorque;
			this.cadenceTicks = cadenceTicks;
			this.instantCadence = instantCadence;
		}

		/**
		 * @return the instantPower
		 */
		public int getInstantPower() { return instantPower; }

		/**
		 * @return the accumulatedTorque
		 */
		public int getAccumulatedTorque() { return accumulatedTorque; }

		/**
		 * @return the cadence ticks
		 */
		public int getCadenceTicks() { return cadenceTicks; }

		/**
		 * @return the instant cadence
		 */
		public int getInstantCadence() { return instantCadence; }

		@Override
		public String toString() {
			// Prints only the time and the cadence ticks; power, torque and instant cadence do not
			// appear.
			return "[" + "Time instant:" + getTime() + ", Cadence ticks:" + cadenceTicks;
		}
	}

	public static interface Listener {
		void onRawData(Data data);
	}

	public void addListener(Listener listener);
	public void removeListener(Listener listener);

	public Data getRawData();
}
