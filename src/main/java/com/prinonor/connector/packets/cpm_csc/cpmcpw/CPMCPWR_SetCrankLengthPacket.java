package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.connector.util.WFUtility;

/**
 * CPMCPW response to a set-crank-length request.
 */
public class CPMCPWR_SetCrankLengthPacket extends CPMCPWR_Packet {

    protected CPMCPWR_SetCrankLengthPacket(CPMCPWR_RspCode code) {
        super(Type.CPMCPWR_SetCrankLengthPacket, code);
    }

    /**
     * @return byte[] to send as a request to a CPMCPW device
     */
    public static byte[] encodeRequest(double crankLengthMm) {
        // crank length is sent in half units, little endian
        int crankLength = WFUtility.USHORT((int) (crankLengthMm * 2));
        // The length goes after the op code, low byte first. 172.5 mm gives 345 (0x0159), sent as
        // 0x59, 0x01. The cast truncates, so 172.2 mm gives 344.
        return new byte[] {
                CPMCPW_OpCode.SET_CRANK_LENGTH.getCode(),
                (byte) crankLength,
                (byte) (crankLength >> 8)
            };
    }
}
