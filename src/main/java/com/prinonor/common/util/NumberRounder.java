/*
 * Rounds long and int values down or up to a multiple of a step by removing the remainder, then
 * adding one step when rounding up leaves a positive remainder.
 */
package com.prinonor.common.util;

public class NumberRounder {
    public static long roundDownTo(long value, long roundTo) {
        // Example: 17 with roundTo 5 leaves excess 2, giving 15. A roundTo of 0 throws
        // ArithmeticException.
        long excess = value % roundTo;
        return value - excess;
    }

    public static int roundDownTo(int value, int roundTo) {
        int excess = value % roundTo;
        return value - excess;
    }

    public static long roundUpTo(long value, long roundTo) {
        long excess = value % roundTo;
        // Example: 17 with roundTo 5 gives 20, while an exact multiple such as 15 has no excess
        // and comes back unchanged.
        return excess > 0 ? value - excess + roundTo : value;
    }

    public static int roundUpTo(int value, int roundTo) {
        int excess = value % roundTo;
        return excess > 0 ? value - excess + roundTo : value;
    }

}
