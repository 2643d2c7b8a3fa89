/*
 * Immutable length stored in metres. Factories and accessors convert through small static helpers
 * for cm, mm, km, inches, feet and miles. add and subtract return new instances, and compareTo and
 * equals both order and match on the exact double value. formatMeters fills a template by
 * replacing bracketed unit tokens. formatKm and formatMile only pick which template to pass, based
 * on a threshold of one kilometre or one mile.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;
import java.util.Locale;

public class Distance implements Comparable<Distance> {

	/**
	 * Used only by the tokens ending in '-' in formatMeters. They print at most 1, 2 or 3 decimals
	 * and drop trailing zeros, so 2500 m under [KM2-] shows "2.5". They use the default locale's
	 * symbols, unlike the %f tokens, which are fixed to Locale.US.
	 */
	private static final DecimalFormat DF1 = new DecimalFormat("##.#");
	private static final DecimalFormat DF2 = new DecimalFormat("##.##");
	private static final DecimalFormat DF3 = new DecimalFormat("##.###");

	public static final Distance ZERO = Distance.fromMeters(0);

	private static final DecimalFormat sDecimalFormat = new DecimalFormat(
			"#.00");

	private final double meters;

	private Distance(double meters) {
		this.meters = meters;
	}

	/**
	 * Returns a new Distance and leaves both operands unchanged; a null argument throws
	 * NullPointerException when its field is read.
	 */
	public Distance add(Distance otherDistance) {
		return Distance.fromMeters(this.meters + otherDistance.meters);
	}

	public double asCentimeters() {
		return m_to_cm(meters);
	}

	public double asCm() {
		return m_to_cm(meters);
	}

	public double asDecameters() {
		return meters / 10;
	}

	public double asFeet() {
		return m_to_ft(meters);
	}

	public double asFt() {
		return m_to_ft(meters);
	}

	public double asIn() {
		return m_to_in(meters);
	}

	public double asInches() {
		return m_to_in(meters);
	}

	public double asKilometers() {
		return m_to_km(meters);
	}

	public double asKm() {
		return m_to_km(meters);
	}

	public double asM() {
		return meters;
	}

	public double asMeters() {
		return meters;
	}

	public double asMi() {
		return m_to_mi(meters);
	}

	public double asMiles() {
		return m_to_mi(meters);
	}

	public double asMillimeters() {
		return m_to_mm(meters);
	}

	public double asMm() {
		return m_to_mm(meters);
	}

	/*
	 * Compares distances to sort them.
	 */
	@Override
	public int compareTo(Distance otherDistance) {
		// Double.compare puts -0.0 before 0.0 and NaN last, which matches the bit-level equals
		// below.
		return Double.compare(this.meters, otherDistance.meters);
	}

	/*
	 * Two distances are equal if they have exactly the same value.
	 */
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
		Distance other = (Distance) obj;
		if (Double.doubleToLongBits(meters) != Double
				.doubleToLongBits(other.meters)) {
			return false;
		}
		return true;
	}

	public String format(String format) {
		return formatMeters(this, format);
	}

	public String formatKm(String formatkm, String formatMeter) {
		// Both branches use the same token substitution; only the template differs. With "[KM1]
		// km" and "[M0] m", 1500 m gives "1.5 km" and 800 m gives "800 m".
		if (meters >= 1_000) {
			return formatMeters(this, formatkm);
		} else {
			return formatMeters(this, formatMeter);
		}
	}

	public String formatMile(String formatMile, String formatFoot) {
		// The switch point is 1609.344 m, exactly one mile.
		if (meters >= mi_to_m(1)) {
			return formatMeters(this, formatMile);
		} else {
			return formatMeters(this, formatFoot);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(meters);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isPositive() {
		return meters > 0;
	}

	public Distance subtract(Distance otherDistance) {
		return Distance.fromMeters(this.meters - otherDistance.meters);
	}

	@Override
	public String toString() {
		return sDecimalFormat.format(meters) + " meters";
	}

	// Returns the inch value in metres.
	@Deprecated
	public static double convertInchesToMeters(double inches) {
		return in_to_m(inches);
	}

	@Deprecated
	public static double convertMetersToInches(double meters) {
		// Goes from metres to centimetres to inches: 1 m becomes 100 cm, which is about 39.37 in.
		return cm_to_in(m_to_cm(meters));
	}

	/**
	 * Replaces each bracketed token in format with the distance in the named unit. [M], [KM], [MI]
	 * and [FT] followed by 0, 1 or 2 give that many fixed decimals. The same tokens followed by 1
	 * to 3 and '-' use the DF formats, which drop trailing zeros. Any other text is copied
	 * unchanged.
	 */
	public static String formatMeters(Distance distance, String format) {
		double km = distance.asKilometers();
		double mile = distance.asMiles();
		double meter = distance.asMeters();
		double foot = distance.asFeet();

		double d = meter;

		// The 0-decimal tokens truncate toward zero rather than round: 1234.7 m gives "1234" for
		// [M0] and "1" for [KM0].
		int i = (int) d;

		// No token is a substring of another, so the order of the replace calls does not change
		// the result.
		return format.replace("[M0]", String.format(Locale.US, "%d", i))
				.replace("[M1]", String.format(Locale.US, "%.1f", d))
				.replace("[M2]", String.format(Locale.US, "%.2f", d))
				.replace("[KM0]", String.format(Locale.US, "%d", (int) km))
				.replace("[KM1]", String.format(Locale.US, "%.1f", km))
				.replace("[KM2]", String.format(Locale.US, "%.2f", km))
				.replace("[MI0]", String.format(Locale.US, "%d", (int) mile))
				.replace("[MI1]", String.format(Locale.US, "%.1f", mile))
				.replace("[MI2]", String.format(Locale.US, "%.2f", mile))
				.replace("[FT0]", String.format(Locale.US, "%d", (int) foot))
				.replace("[FT1]", String.format(Locale.US, "%.1f", foot))
				.replace("[FT2]", String.format(Locale.US, "%.2f", foot))

				.replace("[M1-]", DF1.format(distance.asMeters()))
				.replace("[M2-]", DF2.format(distance.asMeters()))
				.replace("[M3-]", DF3.format(distance.asMeters()))

				.replace("[KM1-]", DF1.format(distance.asKilometers()))
				.replace("[KM2-]", DF2.format(distance.asKilometers()))
				.replace("[KM3-]", DF3.format(distance.asKilometers()))

				.replace("[MI1-]", DF1.format(distance.asMiles()))
				.replace("[MI2-]", DF2.format(distance.asMiles()))
				.replace("[MI3-]", DF3.format(distance.asMiles()))

				.replace("[FT1-]", DF1.format(distance.asFeet()))
				.replace("[FT2-]", DF2.format(distance.asFeet()))
				.replace("[FT3-]", DF3.format(distance.asFeet()));
	}

	public static Distance fromCentimeters(double centimeters) {
		return new Distance(cm_to_m(centimeters));
	}

	public static Distance fromDecameters(double decameters) {
		return new Distance(10 * decameters);
	}

	public static Distance fromInches(double inches) {
		return new Distance(in_to_m(inches));
	}

	public static Distance fromKilometers(double km) {
		return new Distance(km_to_m(km));
	}

	public static Distance fromMeters(double meters) {
		return new Distance(meters);
	}

	public static Distance fromMiles(double miles) {
		return new Distance(mi_to_m(miles));
	}

	public static Distance fromMillimeters(double millimeters) {
		return new Distance(mm_to_m(millimeters));
	}

	public static Distance fromMm(double mm) {
		return new Distance(mm_to_m(mm));
	}

	public static double in_to_m(double in) {
		// Goes through centimetres: 1 in becomes 2.54 cm, which is 0.0254 m.
		return in_to_cm(in) / 100;
	}

	public static double m_to_in(double m) {
		return cm_to_in(m_to_cm(m));
	}

	public static double cm_to_in(double cm) {
		return cm / 2.54;
	}

	public static double cm_to_m(double cm) {
		return cm / 100;
	}

	/**
	 * Each deprecated convert method forwards to the matching short-named helper, so old and new
	 * names give identical results.
	 */
	@Deprecated
	public static double convertCentimetersToInches(
			double centimeters) {
		return cm_to_in(centimeters);
	}

	@Deprecated
	public static double convertCentimetersToMeters(double centimeters) {
		return cm_to_m(centimeters);
	}

	@Deprecated
	public static double convertInchesToCentimeters(
			double inches) {
		return in_to_cm(inches);
	}

	@Deprecated
	public static double convertKilometersToMeters(double kilometers) {
		return km_to_m(kilometers);
	}

	@Deprecated
	public static double convertMetersToCentimeters(double meters) {
		return m_to_cm(meters);
	}

	@Deprecated
	public static double convertMetersToFeet(double meters) {
		return m_to_ft(meters);
	}

	@Deprecated
	public static double convertMetersToKilometers(double meters) {
		return m_to_km(meters);
	}

	@Deprecated
	public static double convertMetersToMiles(double meters) {
		return m_to_mi(meters);
	}

	@Deprecated
	public static double convertMetersToMillimeters(double meters) {
		return m_to_mm(meters);
	}

	@Deprecated
	public static double convertMilesToMeters(double miles) {
		return mi_to_m(miles);
	}

	@Deprecated
	public static double convertMillimetersToMeters(double millimeters) {
		return mm_to_m(millimeters);
	}

	@Deprecated
	public static double convertsInchesToCentimeter(double inches) {
		return in_to_cm(inches);
	}

	public static double in_to_cm(double in) {
		return in * 2.54;
	}

	public static double km_to_m(double km) {
		return km * 1000;
	}

	public static double m_to_cm(double m) {
		return m * 100;
	}

	public static double m_to_ft(double m) {
		// Feet per metre, the inverse of 0.3048 m per foot rounded to seven decimals.
		return m * 3.2808399;
	}

	public static double m_to_km(double m) {
		return m / 1000;
	}

	public static double m_to_mi(double m) {
		// 1609.344 m is one international mile, the same constant mi_to_m uses, so the two
		// conversions invert each other.
		return m / 1609.344;
	}

	public static double m_to_mm(double m) {
		return m * 1000;
	}

	public static double mi_to_m(double mi) {
		return mi * 1609.344;
	}

	public static double mm_to_m(double mm) {
		return mm / 1000;
	}
}
