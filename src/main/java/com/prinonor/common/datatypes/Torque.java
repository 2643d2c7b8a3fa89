/*
 * Holds an immutable torque in newton-metres and can combine it with an AngularSpeed to give
 * Power. Equality compares the exact bit pattern of the double, and toString rounds to two
 * decimals.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class Torque
{
    /**
     * The pattern "#.00" always prints two decimals but no leading zero, so 0.5 prints as ".50".
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double newtonMeters;

    private Torque(double newtonMeters)
    {
        this.newtonMeters = newtonMeters;
    }

    public static Torque fromNewtonMeters(double newtonMeters)
    {
        return (new Torque(newtonMeters));
    }

    public double asNewtonMeters()
    {
        return newtonMeters;
    }

    public Power asPower(AngularSpeed angularSpeed)
    {
        // Power is torque times angular speed in rad/s, so 10 Nm at 5 rad/s gives 50 W.
        return (Power.fromWatts(this.newtonMeters * angularSpeed.asRadiansPerSecond()));
    }

    @Override public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Torque other = (Torque) obj;
        // Comparing bits makes NaN equal itself and keeps 0.0 and -0.0 distinct, in line with
        // hashCode.
        return (Double.doubleToLongBits(newtonMeters) == Double.doubleToLongBits(other.newtonMeters));
    }

    @Override public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(newtonMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isPositive()
    {
        // Returns false for zero, negative values and NaN.
        return (newtonMeters > 0.0);
    }

    @Override public String toString()
    {
        return (sDecimalFormat.format(newtonMeters) + " Nm");
    }
}
