/*
 * Wraps the read-device-capabilities response in a DeviceCapabilities object and builds the
 * request carrying 16 bits of request flags.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;

import stages.DeviceCapabilities;

public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet
{
    private DeviceCapabilities deviceCapabilities;

    public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_RspCode responseCode, Decoder decoder)
    {
        super(Type.CPMCPWR_ReadDeviceCapabilitiesPacket, responseCode);

        if (responseCode.success())
        {
            // Two bytes are consumed, but only the low 8 bits of the value are passed to
            // DeviceCapabilities.
            int capabilities = decoder.uint16() & 0xFF;
            this.deviceCapabilities = new DeviceCapabilities(capabilities);
        }
        else
        {
            // On a failed response no parameter bytes are read and the object is built with every
            // bit set.
            this.deviceCapabilities = new DeviceCapabilities(0xFFFFFFFF);
        }
    }

    public DeviceCapabilities getDeviceCapabilities()
    {
        return deviceCapabilities;
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
    }

    public static byte[] encodeRequest(int requestFlags)
    {
        return new byte[]{CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode(), (byte) requestFlags, (byte) (requestFlags >> 8)};
    }
}
