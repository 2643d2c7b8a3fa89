/*
 * Response packet for the enable-ANT-radio command, plus the two-byte request that switches the
 * radio on or off.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet
{
    public CPMCPWR_EnableAntRadioPacket(CPMCPWR_RspCode responseCode)
    {
        super(Type.CPMCPWR_EnableAntRadioPacket, responseCode);
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(boolean enable)
    {
        // The second byte is 1 to enable and 0 to disable.
        return new byte[]{CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode(), (byte) (enable ? 1 : 0)};
    }
}
