/*
 * Immutable pressure stored in newtons per square metre. Millibar values are converted at the
 * boundary: 1 mbar is 100 N/m². The short "NpM2" names duplicate the long ones. No equals or
 * hashCode override exists, so instances compare by identity.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class Pressure {

	private final static DecimalFormat DF2 = new DecimalFormat("#.00");

	private final double newtonPerMeterSquared;

	private Pressure(double newtonPerMeterSquared) {
		this.newtonPerMeterSquared = newtonPerMeterSquared;
	}

	public double asMillibar() {
		return convertNewtonPerMeterSquaredToMillibar(newtonPerMeterSquared);
	}

	public double asNewtonPerMeterSquared() {
		return newtonPerMeterSquared;
	}

	public double asNpM2() {
		return newtonPerMeterSquared;
	}

	@Override
	public String toString() {
		return DF2.format(newtonPerMeterSquared) + " N/m2";
	}

	public static Pressure fromMillibar(double millibar) {
		double newtonPerMeterSquared = convertMillibarToNewtonPerMeterSquared(
				millibar);
		return new Pressure(newtonPerMeterSquared);
	}

	public static Pressure fromNewtonPerMeterSquared(
			double newtonPerMeterSquared) {
		return new Pressure(newtonPerMeterSquared);
	}

	public static Pressure fromNpM2(double newtonPerMeterSquared) {
		return new Pressure(newtonPerMeterSquared);
	}

	public static double convertMillibarToNewtonPerMeterSquared(
			double millibar) {
		// Example: 1013.25 mbar becomes 101325 N/m².
		return millibar * 100;
	}

	public static double convertNewtonPerMeterSquaredToMillibar(
			double newtonPerMeterSquared) {
		return newtonPerMeterSquared / 100;
	}
}
