package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.connector.util.WFUtility;

/**
 * CPMCPW response to a set-slope request.
 */
public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode code) {
        super(Type.CPMCPWR_SetSlopePacket, code);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetSlopePacket [" + this.getRspCode() + "]";
    }


    /**
     * @return byte[] to send as a request to a CPMCPW device
     */
    public static byte[] encodeRequest(float newSlope, int slopePower) {
        // The slope is scaled by 500000 and truncated. 0.02 gives 10000 (0x2710), sent as 0x10,
        // 0x27 after slopePower, and only its low 16 bits reach the packet.
        int slope = WFUtility.USHORT((int) (newSlope * 500000));
        return new byte[] {
                CPMCPW_OpCode.SET_SLOPE.getCode(),
                (byte) slopePower,
                (byte) (slopePower >> 8),
                (byte) slope,
                (byte) (slope >> 8)
            };
    }
}
