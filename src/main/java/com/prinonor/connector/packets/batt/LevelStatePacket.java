/*
 * Decodes a battery level byte optionally followed by a power-state byte into one Packet. Devices
 * that send only the level still produce a packet, with a power state built by the no-argument
 * constructor.
 */
package com.prinonor.connector.packets.batt;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.data.BTLEBatteryPowerState;
import com.prinonor.connector.packets.Packet;

public class LevelStatePacket extends Packet
{
    private final BTLEBatteryPowerState batteryPowerState;
    private final int                   batteryLevel;

    public LevelStatePacket(Decoder decoder)
    {
        super(Type.LevelStatePacket);

        // The level byte is stored as received, with no 0..100 check, unlike the decoding path in
        // BatteryLevelPacket.
        batteryLevel = decoder.uint8();

        // With a one-byte payload nothing remains after the level, so the default power state is
        // used and no read is attempted past the end.
        if (decoder.remaining() > 0)
        {
            batteryPowerState = new BTLEBatteryPowerState((byte) decoder.uint8());
        }
        else
        {
            batteryPowerState = new BTLEBatteryPowerState();
        }
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    public BTLEBatteryPowerState getBatteryPowerState()
    {
        return batteryPowerState;
    }

    @Override
    public String toString()
    {
        return "LevelStatePacket [batteryPowerState=" + batteryPowerState + ", batteryLevel=" + batteryLevel + "]";
    }
}
