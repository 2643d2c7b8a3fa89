package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;

/**
 * CPMCPW response to a set-device-capabilities request.
 */
public class CPMCPWR_SetDeviceCapabilitiesPacket extends CPMCPWR_Packet {

    public CPMCPWR_SetDeviceCapabilitiesPacket(CPMCPWR_RspCode code, Decoder decoder) {
        super(Type.CPMCPWR_SetDeviceCapabilitiesPacket, code);
    }

    /**
     * @return byte[] to send as a request to a CPMCPW device
     */
    public static byte[] encodeRequest(int cpmCapabilities, int messagePeriod) {
        // Both values are sent low byte first, and the byte casts keep only their low 16 bits. A
        // period of 1000 (0x03E8) goes out as 0xE8, 0x03.
        return new byte[] {
            CPMCPW_OpCode.SET_DEVICE_CAPABILITIES.getCode(),
            (byte) cpmCapabilities, (byte) (cpmCapabilities >> 8),
            (byte) messagePeriod, (byte) (messagePeriod >> 8)
        };
    }
}
