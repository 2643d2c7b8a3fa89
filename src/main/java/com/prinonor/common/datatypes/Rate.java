package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

/*
 * A rate is a count of events by time.  It can be used for any type of event by a variety of time.
 */

public class Rate {

	/**
	 * Built before sDecimalFormat is initialised, so the constructor must not use static fields
	 * declared below it.
	 */
	public static final Rate ZERO = new Rate(0);

	private final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

	public static int compare(Rate r1, Rate r2) {
		return Double.compare(r1.eventsPerSecond, r2.eventsPerSecond);
	}

	public static Rate fromEventsPerHour(double eventsPerHour) {
		return new Rate(eventsPerHour / 3600);
	}

	public static Rate fromEventsPerMillisecond(double eventsPerMillisecond) {
		return new Rate(eventsPerMillisecond * 1000);
	}

	public static Rate fromEventsPerMinute(double eventsPerMinute) {
		return new Rate(eventsPerMinute / 60);
	}

	public static Rate fromEventsPerSecond(double eventsPerSecond) {
		return new Rate(eventsPerSecond);
	}

	// Uses the mean of the two rates over the period.
	public static double getEventsOverPeriod(double rate1, double rate2, double ms) {
		double sec = ms / 1000;
		// This equals (rate1 + rate2) / 2 times the seconds, a straight-line trend between the two
		// rates. Rates are per second and the period is in milliseconds: 2/s and 4/s over 3000 ms
		// give 9 events.
		return rate2 * sec + (rate1 - rate2) * sec / 2;
	}

	/**
	 * Every factory normalises to events per second, so all unit getters derive from this one
	 * value.
	 */
	private final double eventsPerSecond;

	private Rate(double eventsPerSecond) {
		this.eventsPerSecond = eventsPerSecond;
	}

	public double asEventsPerHour() {
		return eventsPerSecond * 3600;
	}

	public double asEventsPerMillisecond() {
		return eventsPerSecond / 1000;
	}

	public double asEventsPerMinute() {
		return eventsPerSecond * 60;
	}

	public double asEventsPerSecond() {
		return eventsPerSecond;
	}

	public int compare(Rate otherRate) {
		// Double.compare orders -0.0 before 0.0 and treats NaN as equal to itself.
		return Double.compare(this.eventsPerSecond, otherRate.eventsPerSecond);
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
		Rate other = (Rate) obj;
		// Bit comparison makes NaN equal to itself and makes -0.0 differ from 0.0, matching
		// hashCode.
		if (Double.doubleToLongBits(eventsPerSecond) != Double
				.doubleToLongBits(other.eventsPerSecond)) {
			return false;
		}
		return true;
	}

	/*
	 * Normally this should be evaluated within the two time periods. For
	 * example if you are given the summer rate between two times, there is a
	 * trend in the rate. If you sum one rate from totals (average on interval)
	 * and another from rates you may have distortion if there is trend. You
	 * should use the trend between the two times.
	 */
	public double getEventsOverPeriod(Rate otherRate, double periodMs) {
		// The mean is symmetric, so swapping this rate with otherRate gives the same total.
		return getEventsOverPeriod(asEventsPerSecond(), otherRate.asEventsPerSecond(), periodMs);
	}

	/*
	 * Normally this should be evaluated within the two time periods. If rate
	 * varies on the samples, rate *timePeriod might overestimate or
	 * underestimate the value
	 */
	public double getEventsOverPeriod(long periodMillis) {
		// Dividing by 1000.0 keeps the fraction: 500 ms counts as 0.5 s, not 0.
		return this.asEventsPerSecond() * (periodMillis / 1000.0);
	}
	
	public double getEventsOverPeriod(TimePeriod timePeriod) {
		return asEventsPerSecond() * timePeriod.asSeconds();
	}
	
	/**
	 * Normally this should be evaluated within the two time periods. For
	 * example if you are given the summer rate between two times, there is a
	 * trend in the rate. If you sum one rate from totals (average on interval)
	 * and another from rates you may have distortion if there is trend. You
	 * should use the trend between the two times.
	 * 
	 * @param otherRate
	 * @param timePeriod 
	 * @return events
	 */
	public double getEventsOverPeriod(Rate otherRate, TimePeriod timePeriod) {
		// Same straight-line mean as above, with the period taken in milliseconds from the
		// TimePeriod.
		return getEventsOverPeriod(asEventsPerSecond(), otherRate.asEventsPerSecond(), timePeriod.asMs());

	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(eventsPerSecond);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean isNegative() {
		return this.eventsPerSecond < 0;
	}

	public boolean isPositive() {
		return this.eventsPerSecond > 0;
	}

	public boolean isZero() {
		// Uses ==, so -0.0 counts as zero even though it is not equal to ZERO.
		return this.eventsPerSecond == 0;
	}

	@Override
	public String toString() {
		// 0.5 events per second prints ".50/sec, 30.00/min".
		return sDecimalFormat.format(eventsPerSecond) + "/sec, " + sDecimalFormat.format(asEventsPerMinute()) + "/min";
	}

}
