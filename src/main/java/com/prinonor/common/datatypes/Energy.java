/*
 * Immutable energy amount stored in joules, with kilojoule factory and accessor scaling by 1000.
 * Equality and hashing compare the exact bits of the joules value. toString prints two decimals.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class Energy {
    
    private final static DecimalFormat DF2 = new DecimalFormat("#.00");

	private final double joules;
	
	private Energy(double joules) {
		this.joules = joules;
	}
	
	public double asJoules() {
		return joules;
	}
	
	public double asKilojoules() {
		return joules/1000;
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
		Energy other = (Energy) obj;
		if (Double.doubleToLongBits(joules) != Double
				.doubleToLongBits(other.joules)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(joules);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return DF2.format(joules) + " joules";
	}
	
	public static Energy fromJoules(double joules) {
		return new Energy(joules);
	}
	
	public static Energy fromKilojoules(double kilojules) {
		// 1 kJ is 1000 J, so 2.5 kJ stores 2500 J.
		return new Energy(kilojules * 1000);
	}
	
}
