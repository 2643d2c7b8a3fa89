/*
 * Declares a heart-rate capability: listeners receive immutable Data snapshots, and the latest
 * snapshot can also be read with getHeartrateData. Data holds the current rate, an average rate, a
 * beat count and the period that count covers. The reset method has a matching listener callback.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Rate;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;

public interface Heartrate extends Capability {
	public static class Data extends Capability.Data {
		private final Rate heartrate;
		private final Rate avgHeartrate;
		/**
		 * Kept as a double; getAccumBeatCount and getAccumulatedBeats both read this one field.
		 */
		private final double accumulatedBeats;
		private final TimePeriod accumulationPeriod;

		public Data(TimeInstant time, Rate heartrate, Rate avgHeartrate, double accumulatedBeats, TimePeriod accumulationPeriod) {
			super(time);
			this.heartrate = heartrate;
			this.avgHeartrate = avgHeartrate;
			this.accumulatedBeats = accumulatedBeats;
			// None of the four values is null-checked, so the getters can return null and
			// getHeartrateBpm can fail on a null heartrate.
			this.accumulationPeriod = accumulationPeriod;
		}

		/**
		 * @return the accumulatedBeats
		 */
		public float getAccumBeatCount() {
			// Narrows the double to float, so large counts lose precision: for example, 16777217.0
			// beats comes back as 16777216.0f.
			return (float)accumulatedBeats;
		}

		/**
		 * @return the accumulationPeriod
		 */
		public TimePeriod getAccumBeatCountPeriod() {
			// Returns the same field as getAccumulationPeriod; the two getters are
			// interchangeable.
			return accumulationPeriod;
		}

		/**
		 * @return the accumulatedBeats
		 */
		public double getAccumulatedBeats() {
			return accumulatedBeats;
		}

		/**
		 * @return the accumulationPeriod
		 */
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		/**
		 * @return the avgHeartrate
		 */
		public Rate getAvgHeartrate() {
			return avgHeartrate;
		}

		/**
		 * @return the heartrate
		 */
		public Rate getHeartrate() {
			return heartrate;
		}

		/**
		 * @return the heartrate in beats per minute
		 */
		public int getHeartrateBpm() {
			// Math.round gives a long, which is cast to int and rounded half up: 72.5 becomes 73
			// and 72.4 becomes 72.
			return (int)Math.round(this.heartrate.asEventsPerMinute());
		}

		@Override
		public String toString() {
			return "Heartrate.Data [heartrate=" + heartrate + ", avgHeartrate=" + avgHeartrate + ", accumulatedBeats=" + accumulatedBeats + ", accumulationPeriod=" + accumulationPeriod + ", getTime()=" + getTime() + "]";
		}
	}
	
	public static interface Listener {
		void onHeartrateData(Data data);
		void onHeartrateDataReset();
	}

	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	public Data getHeartrateData();
	public void resetHeartrateData();
}
