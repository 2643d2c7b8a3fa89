package com.prinonor.connector.packets.cpm_csc.cpmsps;

import com.prinonor.connector.util.WFUtility;

/**
 * Packet that reflects a response to a set crank length.
 */
public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {

    public CPMCPSR_SetCrankLengthPacket(final CPMCPSR_RspCode rspCode) {
        super(Type.CPMCPSR_SetCrankLengthPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPSR_SetCrankLengthPacket [getRspCode()="
                + getRspCode() + "]";
    }

    /**
     * Sent little-endian in tenths of a millimetre. 172.5 mm becomes 1725 (0x06BD), giving the
     * bytes 0x04, 0xBD, 0x06. The int cast truncates toward zero.
     */
    public static byte[] encodeRequest(double crankLengthMilliMeters) {

        // crank length is sent little-endian in tenths of a millimetre
        final int crankLengthTenthsMm = WFUtility.USHORT((int) (crankLengthMilliMeters*10D));
        return new byte[]{CPMCPS_OpCode.SET_CRANK_LENGTH.getCode(),
                (byte) crankLengthTenthsMm,
                (byte) (crankLengthTenthsMm >> 8)};
    }
}
