/*
 * Decodes the read-paired-ANT-id response into a channel type and a paired ANT id, and builds a
 * fixed two-byte request.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;

public class CPMCPWR_ReadPairedAntIdPacket extends CPMCPWR_Packet
{
    private final int pairedAntId;
    private final int channelType;

    public CPMCPWR_ReadPairedAntIdPacket(CPMCPWR_RspCode responseCode, Decoder decoder)
    {
        super(Type.CPMCPWR_ReadPairedAntIdPacket, responseCode);

        if (responseCode.success())
        {
            // The channel type byte comes before the 16-bit id in the response.
            channelType = decoder.uint8();
            pairedAntId = decoder.uint16();
        }
        else
        {
            // On failure nothing more is read and both fields are -1.
            pairedAntId = channelType = -1;
        }
    }

    public int getPairedAntId()
    {
        return pairedAntId;
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_ReadPairedAntIdPacket [pairedAntId=" + pairedAntId + ", channelType=" + channelType + "]";
    }

    public static byte[] encodeRequest()
    {
        // The second byte is always 0x02; no caller value goes into this request.
        return new byte[]{CPMCPW_OpCode.READ_PAIRED_ANT_ID.getCode(), (byte) 0x02};
    }
}
