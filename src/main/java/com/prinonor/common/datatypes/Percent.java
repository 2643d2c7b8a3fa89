/*
 * fromPercent divides by 100 and asPercent multiplies back, so 25 stores 0.25. With no equals
 * override, instances compare by identity.
 */
package com.prinonor.common.datatypes;

/**
 * A percentage value, stored internally as a fraction.
 */

public class Percent {

	private final double fraction;

	private Percent(double fraction) {
		this.fraction = fraction;
	}

	public static Percent fromFraction(double fraction) {
		return new Percent(fraction);
	}

	public static Percent fromPercent(double percent) {
		return new Percent(percent/100);
	}

	public double asFraction() {
		return fraction;
	}

	public double asPercent() {
		return fraction * 100;
	}

	@Override
	public String toString() {
		return "Percent [fraction=" + fraction + "]";
	}

}
