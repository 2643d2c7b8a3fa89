/*
 * Packet type marker for cycling-power vector data; both constructors set only the packet type and
 * keep no measurement values.
 */
package com.prinonor.connector.packets.cpm;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.Packet;

public class CyclingPowerVectorPacket extends Packet
{
    private final static Logger L = new Logger("PowerVectorPacket");

    public CyclingPowerVectorPacket(Type type)
    {
        super(Type.CyclingPowerVectorPacket);
    }

    public CyclingPowerVectorPacket(BTLECharacteristic c)
    {
        super(Type.CyclingPowerVectorPacket);
    }
}
