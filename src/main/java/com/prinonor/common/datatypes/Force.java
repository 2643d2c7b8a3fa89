/*
 * Immutable force value stored in newtons, with one factory and one accessor. Equality and hashing
 * compare the exact bits of the value, and toString prints two decimals with " N".
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class Force {
	
    private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

	private final double newtons;
	
	private Force(double newtons) {
		this.newtons = newtons;
	}
	
	public double asNewtons() {
		return newtons;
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
		Force other = (Force) obj;
		// Bit comparison: NaN equals NaN, while 0.0 and -0.0 differ.
		if (Double.doubleToLongBits(newtons) != Double
				.doubleToLongBits(other.newtons)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(newtons);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return sDecimalFormat.format(newtons) + " N";
	}

	public static Force fromNewtons(double newtons) {
		return new Force(newtons);
	}
	
}
