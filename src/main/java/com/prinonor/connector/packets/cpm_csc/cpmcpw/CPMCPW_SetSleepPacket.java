package com.prinonor.connector.packets.cpm_csc.cpmcpw;

/**
 * CPMCPW request that puts the device to sleep.
 */
public class CPMCPW_SetSleepPacket extends CPMCPW_Packet {
    public CPMCPW_SetSleepPacket(byte[] data) {
        super(Type.CPMCPW_SetSleepPacket);
    }

    /**
     * This request is the single SET_SLEEP op code byte with no arguments.
     */
    public static byte[] encodeRequest() {
        return new byte[] {
                    CPMCPW_OpCode.SET_SLEEP.getCode()
                };
    }
}
