package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Distance;
import com.prinonor.common.datatypes.Pressure;
import com.prinonor.common.datatypes.TimeInstant;

public interface PressureCapability extends Capability {
	public static class Data extends Capability.Data {
		private final Pressure pressure;
		private final Distance stdElev;
		private final Distance calibElev;
		private final long timeNs;

		public Data(TimeInstant time, Pressure pressure, Distance stdElev, Distance calibElev, long timeNs) {
			super(time);
			// Throws AssertionError directly, so the check runs even with Java assertions
			// disabled; calibElev alone may be null.
			if(pressure == null)
				throw new AssertionError();
			if(stdElev == null)
				throw new AssertionError();
			this.pressure = pressure;
			this.stdElev = stdElev;
			this.calibElev = calibElev;
			// timeNs is stored alongside the inherited TimeInstant, and the two are never checked
			// against each other.
			this.timeNs = timeNs;
		}

		/**
		 * @return Calibrated elevation as the distance above sea level.  May be
		 * {@code null}.
		 */
		public Distance getCalibratedElevation() {
			return this.calibElev;
		}

		/**
		 * @return the pressure
		 */
		public Pressure getPressure() {
			return pressure;
		}

		/**
		 * @return Barometric elevation as the current distance above "sea level".
		 */
		public Distance getStandardElevation() {
			return this.stdElev;
		}

		public long getTimeNs() {
			return timeNs;
		}

		@Override
		public String toString() {
			// Leaves out timeNs and the inherited time.
			return "PressureCapability.Data [pressure=" + pressure + ", stdElev=" + stdElev + ", calibElev=" + calibElev + "]";
		}
	}
	
	public interface Listener {
		public void onPressureData(Data data);
	}
	
	/**
	 * Set the current elevation above sea level for use in calibrated elevation computation
	 * with the current ATM pressure.
	 */
	public boolean calibrateElevation(Distance elevation);

	/**
	 * Set the current elevation above sea level for use in calibrated elevation computation
	 * with a known pressure at that elevation.
	 */
	public boolean calibrateElevation(Distance elevation, Pressure pressure);

	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	public Data getPressureData();
}
