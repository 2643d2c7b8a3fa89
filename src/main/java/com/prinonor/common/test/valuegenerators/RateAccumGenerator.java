package com.prinonor.common.test.valuegenerators;

import com.prinonor.common.datatypes.Rate;

/**
 * A Rate Accumulating Generator converts a rate (events per second) to the
 * accumulated events. The accumulated count forms an ongoing total (number of
 * events) for a given rate period.
 */
public class RateAccumGenerator {
    /**
     * Sentinel meaning no rate has been sampled yet.
     */
    private static final double UNSETF = -Float.MAX_VALUE;
    private final IValueGenerator rateGenerator;
    private double deltaEvents = 0;
    private double lastTimeMs;
    private double rateEps = UNSETF;
    private double totalEvents = 0;

    /**
     * @param rateGenerator IValueGenerator with X-Axis (time stamp) and
     *                      Y-Axis values (rate).
     */
    public RateAccumGenerator(IValueGenerator rateGenerator) {
        this.rateGenerator = rateGenerator;
    }

    /**
     * Indicates the number of events for the previous period.
     *
     * @return The number of events.
     */
    public double getDeltaEvents() {
        return this.deltaEvents;
    }

    /**
     * Returns the current rate
     *
     * @return The current rate.
     */
    public double getRateEps() {
        return ((this.rateEps != UNSETF) ? this.rateEps : 0);
    }

    /**
     * Indicates the total number of events as calculated by this generator.
     * Intervals are started from the first call.
     *
     * @return The number of events.
     */
    public double getTotalEvents() {
        return this.totalEvents;
    }

    /**
     * Generates the next value (and in time period) accumulating the events
     * since the previous data point.
     *
     * @param timeMs The time stamp in ms.
     */
    public void next(double timeMs) {
        double nextEps = this.rateGenerator.get(timeMs);
        // The first call only records the rate and time, so deltaEvents and the total stay 0.
        // Later calls pass both endpoint rates and the elapsed ms.
        if (this.rateEps != UNSETF) {
            double deltaTimeMs = timeMs - this.lastTimeMs;
            this.deltaEvents = Rate.getEventsOverPeriod(nextEps, this.rateEps, deltaTimeMs);
        }
        // deltaEvents from the first call is 0, so the running total starts at zero.
        this.totalEvents += this.deltaEvents;
        this.rateEps = nextEps;
        this.lastTimeMs = timeMs;
    }
}
