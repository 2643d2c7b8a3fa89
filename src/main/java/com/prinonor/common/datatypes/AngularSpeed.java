/*
 * Immutable rotation speed stored in revolutions per minute, with paired long and short names for
 * the same factories and accessors. The radians-per-second value comes from one static conversion,
 * which Power also uses when converting to and from torque. Equality and hashing compare the exact
 * bits of the rpm value.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class AngularSpeed {
	
    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

	public static final AngularSpeed ZERO = AngularSpeed.fromRevolutionsPerMinute(0);
	
	private final double revolutionsPerMinute;
	
	private AngularSpeed(double revolutionsPerMinute) {
		this.revolutionsPerMinute = revolutionsPerMinute;
	}
	
	public double asRadiansPerSecond() {
		return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
	}
	
	public double asRadPerSec() {
		return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
	}
	
	public double asRevolutionsPerMinute() {
		return revolutionsPerMinute;
	}
	
	public double asRevolutionsPerSecond() {
		// Divides by 60 like asRps; 60f is exactly 60, so both give the same result.
		return revolutionsPerMinute/60f;
	}

	public double asRpm () {
		return this.revolutionsPerMinute;
	}
	
	public double asRps() {
		return revolutionsPerMinute / 60;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AngularSpeed other = (AngularSpeed) obj;
		if (Double.doubleToLongBits(revolutionsPerMinute) != Double
				.doubleToLongBits(other.revolutionsPerMinute)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(revolutionsPerMinute);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return sDecimalFormat.format(revolutionsPerMinute) + " rpm";
	}

	public static AngularSpeed fromRevolutionsPerMinute(double rpm) {
		return new AngularSpeed(rpm);
	}
	
	public static AngularSpeed fromRpm(double rpm) {
		return new AngularSpeed(rpm);
	}

	public static AngularSpeed fromRps(float rps) {
		// The float argument is widened to double when multiplied, so 2.5 rps stores 150 rpm.
		return new AngularSpeed(rps * 60.0);
	}

	public static double convertRevolutionsPerMinuteToRadiansPerSecond(double rpm) {
		// One revolution is 2π radians and a minute is 60 seconds, so rad/s = rpm × π / 30. For
		// example, 60 rpm gives 2π ≈ 6.283 rad/s.
		double rph = rpm*Math.PI;
		double rps = rph/30d;
		return rps;
	}

}
