/*
 * Holds an immutable amount of work in joules and prints it with two decimals and a unit suffix.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class Work
{
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double joules;

    private Work(double joules)
    {
        this.joules = joules;
    }

    public static Work fromJoules(double joules)
    {
        return (new Work(joules));
    }

    public double asJoules()
    {
        return joules;
    }

    @Override public String toString()
    {
        // The value 1234.567 prints as "1234.57 joules".
        return (sDecimalFormat.format(joules) + " joules");
    }
}
