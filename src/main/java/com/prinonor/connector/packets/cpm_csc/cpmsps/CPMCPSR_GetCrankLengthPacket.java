/*
 * Decodes the control point's reply to a crank length request, and builds that request as a single
 * op code byte. The constructor reads from the decoder just after the response code. A legacy
 * layout is chosen when more than two bytes remain. Otherwise the length is a 16-bit value in half
 * millimetres.
 */
package com.prinonor.connector.packets.cpm_csc.cpmsps;

import com.prinonor.common.codecs.Decoder;

/**
 * Packet that reflects a response to a request for crank length.
 */
public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {

    private final double crankLengthMm;
    private final boolean legacy;

    public CPMCPSR_GetCrankLengthPacket(final CPMCPSR_RspCode rspCode,
            final Decoder decoder) {
        super(Type.CPMCPSR_GetCrankLengthPacket, rspCode);
        // Legacy is decided from the remaining byte count before the response code is checked, so
        // it is set even on a failed response.
        if (decoder.remaining()>2){legacy  = true;}
        else{
            legacy = false;}
        if (success()) {
            double divisor = 2;
            if (legacy){
                // legacy responses carry an extra leading byte and use tenths of a millimetre
                decoder.sint8();
                divisor =10;
            }
            // Example for a non-legacy reply: the bytes 0x5A 0x01 decode little-endian to 346, and
            // 346 / 2 gives 173.0 mm.
            crankLengthMm = decoder.uint16() / divisor;
        } else {
            // -1 marks a failed request; no length bytes are read.
            crankLengthMm = -1;
        }
    }

    public double getCrankLengthMm() {
        return crankLengthMm;
    }

    public boolean getLegacy(){return legacy;}

    @Override
    public String toString() {
        return "CPMCPSR_RequestCrankLengthPacket [crankLengthMilliMeters="
                + crankLengthMm
                + ", getRspCode()="
                + getRspCode()
                + "]";
    }

    public static byte[] encodeRequest() {
        return new byte[] {
            CPMCPS_OpCode.REQUEST_CRANK_LENGTH.getCode()
        };
    }
}
