/*
 * Immutable power value stored in watts. It converts to and from torque at a given AngularSpeed
 * using P = τ × ω, with ω in rad/s. Equality and hashing compare the exact bits of the watts
 * value.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class Power {
	
    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

	private final double watts;
	
	private Power (double watts) {
		this.watts = watts;
	}	
	
	public Torque asTorque (AngularSpeed aSpeed) {
		// Example: 100 W at 60 rpm (2π rad/s) gives about 15.92 Nm. A zero speed divides by zero,
		// giving infinity or NaN.
		return Torque.fromNewtonMeters(watts/aSpeed.asRadiansPerSecond());
	}
	
	public double asWatts() {
		return watts;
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
		Power other = (Power) obj;
		if (Double.doubleToLongBits(watts) != Double
				.doubleToLongBits(other.watts)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(watts);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isNegative() {
		return watts < 0;
	}
	
	public boolean isPositive () {
		return watts > 0;
	}
	
	public boolean isZero() {
		return watts == 0;
	}
	
	@Override
	public String toString() {
		return sDecimalFormat.format(watts) + " watts";
	}
	
	public static Power fromWatts(double watts) {
		return new Power(watts);
	}
	
	public static Power fromTorque (Torque aTorque, AngularSpeed aSpeed) {
		double watts = aTorque.asNewtonMeters()*aSpeed.asRadiansPerSecond();
		return new Power(watts);
	}
	public static double watts_to_kjPerHr(double watts) {
		// One watt is 3600 J per hour, which is 3.6 kJ per hour.
		return watts * 3.6;
	}
}
