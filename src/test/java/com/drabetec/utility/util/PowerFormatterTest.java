package com.drabetec.utility.util;

import static org.junit.Assert.assertEquals;

import com.prinonor.common.datatypes.AngularSpeed;
import com.prinonor.common.datatypes.Power;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.Work;
import com.prinonor.connector.capabilities.BikePower;
import com.prinonor.connector.capabilities.CrankRevs;

import org.junit.Test;

/**
 * The device details' power and cadence: a value shows while the accumulated work changes, and
 * "--" before the first change and once it stood still for more than 3 s (coasting).
 */
public class PowerFormatterTest {

    /** A clock time, far from the formatter's start at 0. */
    private static final long T0 = 1_700_000_000_000L;

    private final PowerFormatter formatter = new PowerFormatter();
    private final CrankRevs.Data crank = new CrankRevs.Data(TimeInstant.fromMs(0), 0, 0,
            AngularSpeed.fromRpm(88.6), 0, null);

    private String power(long timeMs, double watts, double joules, boolean distributed) {
        return formatter.formatPower(new BikePower.Data(TimeInstant.fromMs(T0 + timeMs), Power.fromWatts(watts),
                Work.fromJoules(joules), timeMs), distributed);
    }

    @Test
    public void showsWhileTheWorkChangesAndCoastsAfterThreeSeconds() {
        assertEquals("--", power(1000, 250.9, 100, false));
        assertEquals("--", formatter.formatCadence(crank));
        assertEquals("250", power(2000, 250.9, 350, false));
        assertEquals("88", formatter.formatCadence(crank));
        assertEquals("250", power(5000, 250.9, 350, false));
        assertEquals("--", power(5001, 250.9, 350, false));
        assertEquals("--", formatter.formatCadence(crank));
        assertEquals("500", power(6000, 250, 600, true));
    }
}
