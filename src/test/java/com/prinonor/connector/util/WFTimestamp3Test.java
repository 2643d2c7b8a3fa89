package com.prinonor.connector.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WFTimestamp3Test {

    @Test
    public void deviceTimeCountsOnAcrossTickRollovers() {
        // A 16-bit counter at 1024 ticks per second wraps every 64 s.
        final WFTimestamp3 ts = new WFTimestamp3(64000, 1024, "test");
        ts.updateTimestamp(65000, 1000);
        assertEquals(1000, ts.getCurrentDeviceTimeMs());
        assertEquals(0, ts.getCurrentDeviceTimePeriodMs());

        // 65000 -> 500 wraps: 1036 ticks, 1011 ms.
        ts.updateTimestamp(500, 2000);
        assertEquals(500, ts.getLastDeviceTimeTicks());
        assertEquals(1011, ts.getCurrentDeviceTimePeriodMs());
        assertEquals(2011, ts.getCurrentDeviceTimeMs());

        // An unchanged counter is no new event.
        ts.updateTimestamp(500, 40000);
        assertEquals(2011, ts.getCurrentDeviceTimeMs());

        // The next event arrives 65 s after the last one while the counter shows one second: a
        // whole rollover was missed.
        ts.updateTimestamp(1524, 67000);
        assertEquals((1036 + 1024 + 65536) * 1000L / 1024, ts.getCurrentDeviceTimePeriodMs());
    }
}
