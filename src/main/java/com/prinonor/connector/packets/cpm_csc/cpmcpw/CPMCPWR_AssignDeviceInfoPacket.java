/*
 * Response packet for the assign-device-info command, carrying only the response code, plus a
 * static builder for the matching request bytes.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet
{
    public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_RspCode responseCode)
    {
        super(Type.CPMCPWR_AssignDeviceInfoPacket, responseCode);
    }

    @Override
    public String toString()
    {
        return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
    }

    /**
     * Builds a 9-byte request: opcode, then deviceType and transmissionType as 2 bytes each and
     * communicationPeriod as 4 bytes, each low byte first; for example deviceType 0x0123 becomes
     * 0x23, 0x01. Higher bits are dropped.
     */
    public static byte[] encodeRequest(int deviceType, int transmissionType, long communicationPeriod)
    {
        return new byte[]{CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode(), (byte) deviceType, (byte) (deviceType>>8),
                (byte) transmissionType, (byte) (transmissionType>>8),
                (byte) (communicationPeriod), (byte) (communicationPeriod>>8), (byte) (communicationPeriod>>16), (byte) (communicationPeriod>>24)};
    }
}
