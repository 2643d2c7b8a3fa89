/*
 * Decodes a UTF-8 device name string and stores it after trim has removed surrounding whitespace
 * and control characters.
 */
package com.prinonor.connector.packets.general;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

public class DeviceNamePacket extends Packet {

    private final String deviceName;

    public DeviceNamePacket(Decoder dec) {
        super(Type.DeviceNamePacket);
        this.deviceName = dec.utf8().trim();
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return "DeviceNamePacket [deviceName=" + deviceName + "]";
    }
}
