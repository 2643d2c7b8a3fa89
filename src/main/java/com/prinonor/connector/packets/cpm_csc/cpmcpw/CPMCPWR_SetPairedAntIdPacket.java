package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;

/**
 * CPMCPW response to a set-paired-ANT-id request.
 */
public class CPMCPWR_SetPairedAntIdPacket extends CPMCPWR_Packet {

    public CPMCPWR_SetPairedAntIdPacket(CPMCPWR_RspCode code, Decoder decoder) {
        super(Type.CPMCPWR_SetPairedAntIdPacket, code);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetPairedAntIdPacket [" + this.getRspCode() + "]";
    }


    /**
     * @return byte[] to send as a request to a CPMCPW device
     */
    public static byte[] encodeRequest(int antId) {
        // The layout is the op code, a fixed byte 2, then the id low byte first. Only the low 16
        // bits of antId are sent.
        return new byte[] {
                CPMCPW_OpCode.SET_PAIRED_ANT_ID.getCode(),
                (byte) 2,
                (byte) antId, (byte) (antId >> 8)
            };
    }
}
