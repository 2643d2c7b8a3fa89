/*
 * Immutable angle value stored in degrees. Factories build it from degrees, radians or a
 * trigonometric ratio, and accessors convert it back to radians or to a grade. The instance
 * methods fix180 and fix360 wrap static helpers that bring the value into [-180, 180) or [0, 360).
 * They return the same object when the value is already in range. Equality and hashing use the
 * exact bit pattern of the degrees value.
 */
package com.prinonor.common.datatypes;

import java.text.DecimalFormat;

public class Angle {

    /**
     * Shared by toString; the integer digit is optional, so 0.5 degrees prints as ".50 deg".
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
    public static final Angle           ZERO          = new Angle(0);

    private final double degrees;

    private Angle(double degrees) {
        this.degrees = degrees;
    }

    public double asDegrees() {
        return degrees;
    }

    /**
     * This returns the grade of the angle. It is NOT a percentage
     */

    public double asGrade() {
        // This is the tangent of the angle. For example, 45 degrees gives tan 1.0, which is 100 as
        // a percent and 1.0 here. Angles near 90 degrees give very large values.
        return convertDegreesToPercent(degrees) / 100;
    }

    public double asRadians() {
        return convertDegreesToRadians(degrees);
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
        Angle other = (Angle) obj;
        // Comparing raw bits makes NaN equal NaN and makes 0.0 differ from -0.0, which keeps
        // equals consistent with hashCode.
        if (Double.doubleToLongBits(degrees) != Double.doubleToLongBits(other.degrees)) {
            return false;
        }
        return true;
    }

    /**
     * Returns an angle between -180 (inclusive) and 180 (exclusive) which represents this angle properly.
     */
    public Angle fix180() {
        // In-range angles return this instance, so no new object is built.
        if (degrees >= -180 && degrees < 180) {
            return this;
        } else {
            return Angle.fromDegrees(fix180(degrees));
        }
    }

    /**
     * Returns an angle between 0 (inclusive) and 360 (exclusive) which represents this angle properly.
     */
    public Angle fix360() {
        if (degrees >= 0 && degrees < 360) {
            return this;
        } else {
            return Angle.fromDegrees(fix360(degrees));
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(degrees);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isZero() {
        return degrees == 0;
    }

    @Override
    public String toString() {
        return sDecimalFormat.format(degrees) + " deg";
    }

    /**
     * Convert a degree angle to a percentage
     * 
     * @param degrees
     * @return percentage
     */
    public static double convertDegreesToPercent(double degrees) {
        double radians = convertDegreesToRadians(degrees);
        return Math.tan(radians) * 100;
    }

    public static Angle fromCos(double adjacent, double hypotenuse) {
        // A zero hypotenuse yields ZERO instead of dividing by zero. A ratio outside -1..1 makes
        // Math.acos return NaN, so the angle then holds NaN.
        if (hypotenuse == 0) {
            return ZERO;
        } else {
            return fromRadians(Math.acos(adjacent / hypotenuse));
        }
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }

    public static Angle fromRadians(double radians) {
        return new Angle(convertRadiansToDegrees(radians));
    }

    public static Angle fromSin(double opposite, double hypotenuse) {
        // Same zero-hypotenuse rule as fromCos; Math.asin only yields -90 to 90 degrees.
        if (hypotenuse == 0) {
            return ZERO;
        } else {
            return fromRadians(Math.asin(opposite / hypotenuse));
        }
    }

    public static Angle fromTan(double opposite, double adjacent) {
        // A zero adjacent side gives ZERO. Math.atan only returns -90 to 90 degrees, so opposite
        // -1 with adjacent -1 gives 45 degrees, the same as 1 with 1.
        if (adjacent == 0) {
            return ZERO;
        } else {
            return fromRadians(Math.atan(opposite / adjacent));
        }
    }

    public static double convertDegreesToRadians(double degrees) {
        // Example: 180 degrees times 2π over 360 gives π radians.
        double radians = degrees * 2d * Math.PI / 360d;
        return radians;
    }

    public static double convertRadiansToDegrees(double radians) {
        double degrees = radians * 360d / (2d * Math.PI);
        return degrees;
    }

    public static double fix180(double degrees) {
        // Steps by whole turns until the value lies in [-180, 180): 540 falls to 180 and then to
        // -180, and -190 rises to 170.
        while (degrees < -180) {
            degrees += 360;
        }
        while (degrees >= 180) {
            degrees -= 360;
        }
        return degrees;
    }

    public static double fix360(double degrees) {
        // Example: -30 becomes 330, and 720 drops twice to 0.
        while (degrees < 0) {
            degrees += 360;
        }
        while (degrees >= 360) {
            degrees -= 360;
        }
        return degrees;
    }
}
