/*
 * Produces a sine wave oscillating between minY and maxY, repeating every periodX.
 */
package com.prinonor.common.test.valuegenerators;

public class SineWaveGenerator implements IValueGenerator {
    private final double deltaY;
    private final double minY;
    private final double periodX;

    public SineWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.deltaY = maxY - minY;
        this.periodX = periodX;
    }

    @Override
    public double get(double x) {
        double offsetRads = 2 * Math.PI * (x / this.periodX);
        double sinFactor = (Math.sin(offsetRads) * (this.deltaY / 2));
        // At a quarter period sin is 1, so minY 0 and maxY 10 give 0 + 5 + 5 = 10.
        return this.minY + (this.deltaY / 2) + sinFactor;
    }
}
