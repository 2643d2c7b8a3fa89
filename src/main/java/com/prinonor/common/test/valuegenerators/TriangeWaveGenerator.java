/*
 * Produces a triangle wave rising linearly from minY to maxY over each first half period and
 * falling back over the second.
 */
package com.prinonor.common.test.valuegenerators;

public class TriangeWaveGenerator implements IValueGenerator {
    private final double deltaY;
    private final double maxY;
    private final double midX;
    private final double minY;
    private final double periodX;

    public TriangeWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.maxY = maxY;
        this.deltaY = maxY - minY;
        this.periodX = periodX;
        this.midX = periodX / 2.0;
    }

    @Override
    public double get(double x) {
        double offsetX = x % this.periodX;
        if (offsetX <= this.midX) {
            return this.minY + ((offsetX / this.midX) * this.deltaY);
        } else {
            // With minY 0, maxY 10 and periodX 4, x = 3 gives 10 - ((3 - 2) / 2) * 10 = 5.
            return this.maxY - (((offsetX - this.midX) / this.midX) * this.deltaY);
        }
    }
}
