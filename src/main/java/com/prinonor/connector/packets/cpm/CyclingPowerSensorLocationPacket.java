/*
 * Packet for a cycling-power sensor location characteristic; apart from the packet type, the
 * characteristic-based constructor only logs the value in readable form and stores nothing from
 * it.
 */
package com.prinonor.connector.packets.cpm;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.Packet;

public class CyclingPowerSensorLocationPacket extends Packet
{
    private final static Logger L = new Logger("SensorLocationPacket");

    public CyclingPowerSensorLocationPacket(Type type)
    {
        super(Type.CyclingPowerSensorLocationPacket);
    }

    public CyclingPowerSensorLocationPacket(BTLECharacteristic characteristic)
    {
        super(Type.CyclingPowerSensorLocationPacket);
        // The value is only written to the log, so getters on this packet cannot expose the
        // location.
        L.i("Received a sensor location packet:", characteristic.getValueHumanReadable());
    }
}
