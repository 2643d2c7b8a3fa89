/*
 * Turns a single power-state byte into a Packet holding a BTLEBatteryPowerState. The byte is taken
 * with decoder.first(), not read at the current position like the other battery packets do.
 */
package com.prinonor.connector.packets.batt;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.data.BTLEBatteryPowerState;
import com.prinonor.connector.packets.Packet;

public class PowerStatePacket extends Packet
{
    private final BTLEBatteryPowerState batteryPowerState;

    public PowerStatePacket(Decoder decoder)
    {
        super(Type.PowerStatePacket);

        batteryPowerState = new BTLEBatteryPowerState(decoder.first());
    }

    public BTLEBatteryPowerState getBatteryPowerState()
    {
        return batteryPowerState;
    }

    @Override
    public String toString()
    {
        return "PowerStatePacket [batteryPowerState=" + batteryPowerState + "]";
    }
}
