package com.prinonor.common.test.valuegenerators;

/**
 * Maps an x value, such as a time stamp, to a y value.
 */
public interface IValueGenerator {
    /**
     * @param x The x axis value.
     * @return The y axis value.
     */
    double get(double x);
}
