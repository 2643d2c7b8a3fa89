/*
 * Handles the factory-calibrate command: the response carries a 16-bit strain tick count, and the
 * request carries a force value and a power standard level.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;

public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet
{
    private final int mStrainTicks;

    public CPMCPWR_FactoryCalibratePacket(CPMCPWR_RspCode responseCode, Decoder decoder)
    {
        super(Type.CPMCPWR_FactoryCalibratePacket, responseCode);
        // Read whatever the response code is, so a failed response must still supply two bytes
        // here.
        mStrainTicks = decoder.uint16();
    }

    public int getStrainTicks()
    {
        return mStrainTicks;
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + mStrainTicks + ", getResponseCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int forceValue, byte powerStandardLevel)
    {
        // Only the low 16 bits of forceValue are sent, low byte first, followed by powerStandardLevel
        // unchanged.
        return new byte[]{CPMCPW_OpCode.FACTORY_CALIBRATE.getCode(), (byte) forceValue, (byte) (forceValue >> 8), powerStandardLevel};
    }
}
