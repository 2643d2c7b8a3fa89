/*
 * Declares a temperature capability: listeners receive immutable Data snapshots, and
 * getTemperatureData returns one.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Temperature;
import com.prinonor.common.datatypes.TimeInstant;

public interface TemperatureCapability extends Capability {
	public static class Data extends Capability.Data {
		private final Temperature temperature;
		/**
		 * A nanosecond time value stored alongside the TimeInstant passed to the superclass, and
		 * exposed separately through getTimeNs.
		 */
		private final long timeNs;

		public Data(TimeInstant time, Temperature temperature, long timeNs) {
			super(time);

			// Temperature is not null-checked, so getTemperature can return null.
			this.temperature = temperature;
			this.timeNs = timeNs;
		}

		/**
		 * @return the temperature
		 */
		public Temperature getTemperature() {
			return temperature;
		}

		public long getTimeNs() {
			return timeNs;
		}

		@Override
		public String toString() {
			// Shows only the temperature; neither timestamp is included.
			return "Temperature.Data [" + temperature + "]";
		}
	}

	public interface Listener {
		public void onTemperatureData(Data data);
	}

	public void addListener(Listener listener);
	public void removeListener(Listener listener);

	public Data getTemperatureData();
}
