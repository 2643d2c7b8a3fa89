/*
 * Wraps a battery-level reading in a Packet, either from a known value or decoded from one
 * unsigned byte. The decoding path runs readBatteryLevel before the delegating constructor, so the
 * stored value is already range-checked when the field is assigned.
 */
package com.prinonor.connector.packets.batt;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class BatteryLevelPacket extends Packet
{
    /** Battery level, from 0 to 100, or -1 if the received value is out of range. */
    private final int       mBatteryLevel;

    public BatteryLevelPacket(int batteryLevel)
    {
        super(Type.BatteryLevelPacket);
        mBatteryLevel = batteryLevel;
    }

    public BatteryLevelPacket(Decoder decoder)
    {
        // The level has to be computed by a static helper because this() must be the first
        // statement, so no decoding can run in this constructor's body first.
        this(readBatteryLevel(decoder));
    }

    /**
     * Consumes exactly one byte from the decoder and keeps only 0..100; for example a raw 150 is
     * returned as -1, while 0 and 100 pass through unchanged.
     */
    private static int readBatteryLevel(Decoder decoder)
    {
        int batteryLevel = decoder.uint8();
        if (batteryLevel < 0 || batteryLevel > 100)
        {
            return -1;
        }
        return batteryLevel;
    }

    public int getBatteryLevel()
    {
        return mBatteryLevel;
    }

    @Override
    public String toString()
    {
        return "BatteryLevelPacket [batteryLevel=" + mBatteryLevel + "]";
    }
}
