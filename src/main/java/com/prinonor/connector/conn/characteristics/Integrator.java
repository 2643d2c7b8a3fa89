/*
 * Estimates a count of events from timed rate samples by integrating the rate over time. The
 * constructor takes the first sample. Each registerRate call adds the trapezoid between the
 * previous sample and the new one. The getters report the last rate, the total, the covered span
 * and the mean rate in the RateType unit. reset starts a new span at the last sample.
 */
package com.prinonor.connector.conn.characteristics;

public class Integrator  {

	public static enum RateType {
		PER_MINUTE,
		PER_SECOND,
	}

	/**
	 * Converts a rate in the chosen unit to events per millisecond; for example, 120 per minute
	 * becomes 0.002.
	 */
	private static double getEventsPerMs(RateType type, double count) {
		switch (type) {
		case PER_MINUTE:
			return count / 60000.0;

		case PER_SECOND:
			return count / 1000.0;

		default:
			throw new AssertionError("Unexpected enum constant " + type);
		}
	}



	public Integrator(RateType rateType, double startRate, long startTimeMs) {
		this.rateType = rateType;
		lastRate = startRate;
		lastEventsPerMs = getEventsPerMs(rateType, startRate);
		lastTimeMs = startTimeMs;
		firstTimeMs = lastTimeMs;
		samples++;
	}




	// x-axis is time
	// y-axis is EventsType/ms




	private final RateType rateType;

	private double lastEventsPerMs;

	private double accumulatedEvents;

	private long lastTimeMs;

	private long firstTimeMs;

	private long samples; 


	private double lastRate;


	/**
	 * Adds the area under the rate curve since the last sample (trapezoid rule).
	 *
	 * @param sampleRate current rate in events per unit of the rate type
	 * @param sampleTimeMs time of the sample in ms
	 */
	public void registerRate(double sampleRate,  long sampleTimeMs)  {		
		final long deltaTimeMs = sampleTimeMs - lastTimeMs;		

		double sampleEventsPerMs = getEventsPerMs(rateType, sampleRate);
		
		// Example: 60 per minute at 0 ms, then 120 per minute at 1000 ms, gives 1000*0.001 +
		// 0.001*1000*0.5 = 1.5 events. An earlier sampleTimeMs makes deltaTimeMs negative, which
		// subtracts events.
		double deltaEvents = deltaTimeMs * lastEventsPerMs + 
				(sampleEventsPerMs - lastEventsPerMs) * deltaTimeMs * 0.500;

		accumulatedEvents += deltaEvents;
		lastEventsPerMs = sampleEventsPerMs;

		samples++;
		lastRate = sampleRate;
		lastTimeMs = sampleTimeMs;
	}

	public long getAccumulationTimeMs() {
		return lastTimeMs - firstTimeMs;
	}

	public double getAccumulatedEvents() {
		return accumulatedEvents;
	}


	public double getAvgRate( ) {
		
		// Right after construction or reset no time span exists, so this avoids dividing by zero
		// and reports the last rate. In the example, 1.5 events over 1000 ms returns 90 per
		// minute.
		if ( accumulatedEvents == 0 ) return lastRate;
		
		
		double deltaTimeMs = lastTimeMs - firstTimeMs;
		
		double avgRatePerMs = accumulatedEvents / deltaTimeMs;
		
		
		
		
		switch (rateType) {
		case PER_MINUTE:
			return avgRatePerMs * 1000.0 * 60.0;

		case PER_SECOND:
			return avgRatePerMs * 1000.0;

		default:
			throw new AssertionError("Unexpected enum constant " + rateType);
		}
	}

	public RateType getRateType() {
		return rateType;
	}

	public double getLastRate() {
		return lastRate;
	}

	/**
	 * Keeps lastTimeMs and lastRate, so the next registerRate integrates from the last sample
	 * while the total and the span restart.
	 */
	public void reset() {
		firstTimeMs = lastTimeMs;
		lastEventsPerMs = getEventsPerMs(rateType, lastRate);
		accumulatedEvents = 0.0;
		samples = 1;		
	}

	@Override
	public String toString() {
		return "Integrator [rateType=" + rateType + ", lastEventsPerMs="
				+ lastEventsPerMs + ", accumulatedEvents=" + accumulatedEvents
				+ ", samples=" + samples + ", lastTimeMs=" + lastTimeMs
				+ ", firstTimeMs=" + firstTimeMs + ", lastRate=" + lastRate
				+ ", getAvgRate()=" + getAvgRate() + "]";
	}
	

}
