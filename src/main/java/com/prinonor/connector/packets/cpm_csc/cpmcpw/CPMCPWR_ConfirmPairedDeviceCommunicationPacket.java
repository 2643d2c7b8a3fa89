/*
 * Response packet for the confirm-paired-device-communication command, holding just the response
 * code; the request is the opcode byte alone.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;

public class CPMCPWR_ConfirmPairedDeviceCommunicationPacket extends CPMCPWR_Packet
{
    public CPMCPWR_ConfirmPairedDeviceCommunicationPacket(CPMCPWR_RspCode responseCode, Decoder decoder)
    {
        super(Type.CPMCPWR_ConfirmPairedDeviceCommunicationPacket, responseCode);
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_ConfirmPairedDeviceCommunicationPacket [" + getRspCode() + "]";
    }

    /**
     * Returns a single byte, not an array, because this command sends no parameters.
     */
    public static byte encodeRequest()
    {
        return CPMCPW_OpCode.CONFIRM_PAIRED_DEVICE_COMMUNICATION.getCode();
    }
}
