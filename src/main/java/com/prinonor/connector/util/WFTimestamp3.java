package com.prinonor.connector.util;

import com.prinonor.common.log.Logger;

/**
 * Turns a sensor's rolling event tick counter (the time of its last event) into a running device
 * time in milliseconds. The counter wraps every rolloverMs; a wrap between two events still counts
 * forward. When more wall-clock time than one rollover passed between the arrivals of two events,
 * the missed whole rollovers are added back from the receive times.
 */
public class WFTimestamp3 {

    private final Logger L;
    private final long mRolloverTicks;
    private final int mTicksPerSecond;
    private final int mRolloverMs;

    private boolean mStarted = false;
    private int mLastTicks;
    private long mLastRxMs;
    private long mFirstDeviceTimeMs;
    private long mTotalTicks;

    public WFTimestamp3(int rolloverMs, int ticksPerSecond, String name) {
        L = new Logger("WFTimestamp3-" + name);
        mRolloverMs = rolloverMs;
        mTicksPerSecond = ticksPerSecond;
        // 64000 ms at 1024 ticks per second is a 16-bit counter: 65536 ticks.
        mRolloverTicks = (long) rolloverMs * ticksPerSecond / 1000;
    }

    /**
     * @param ticks the device's event tick counter
     * @param rxMs  the time the value was received
     */
    public void updateTimestamp(int ticks, long rxMs) {
        if (!mStarted) {
            // The first event is pinned to its receive time.
            mStarted = true;
            mFirstDeviceTimeMs = rxMs;
        } else if (ticks == mLastTicks) {
            // No new event: the counter holds the last event's time.
            return;
        } else {
            long delta = Math.floorMod((long) ticks - mLastTicks, mRolloverTicks);
            final long rxElapsedMs = rxMs - mLastRxMs;
            final long missedRollovers = (rxElapsedMs - ticksToMs(delta) + mRolloverMs / 2) / mRolloverMs;
            if (missedRollovers > 0) {
                L.i("updateTimestamp", missedRollovers, "rollovers missed in", rxElapsedMs, "ms");
                delta += missedRollovers * mRolloverTicks;
            }
            mTotalTicks += delta;
        }
        mLastTicks = ticks;
        mLastRxMs = rxMs;
    }

    /**
     * The device time of the last event: the first event's receive time plus the ticks counted
     * since.
     */
    public long getCurrentDeviceTimeMs() {
        return mFirstDeviceTimeMs + getCurrentDeviceTimePeriodMs();
    }

    /**
     * The device time counted from the first event to the last one.
     */
    public long getCurrentDeviceTimePeriodMs() {
        return ticksToMs(mTotalTicks);
    }

    public int getLastDeviceTimeTicks() {
        return mLastTicks;
    }

    private long ticksToMs(long ticks) {
        return ticks * 1000 / mTicksPerSecond;
    }
}
