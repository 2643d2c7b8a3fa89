/*
 * Represents an incoming ping and supplies the fixed three-byte reply: the response opcode, the
 * ping opcode it answers and the success code.
 */
package com.prinonor.connector.packets.wccp;

public class WCCP_PingPacket extends WCCP_Packet {

    private static final byte[] PING_RSP = new byte[]{WCCP_OpCode.RESPONSE.getCode(), WCCP_OpCode.PING.getCode(), WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode()};

    public WCCP_PingPacket() {
        super(Type.WCCP_PingPacket);
    }

    public static byte[] encodePingRsp() {
        return PING_RSP;
    }

    @Override
    public String toString() {
        return "WCCP_PingPacket []";
    }

}
