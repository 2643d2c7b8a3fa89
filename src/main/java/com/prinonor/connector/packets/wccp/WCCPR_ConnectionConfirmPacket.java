/*
 * Represents the response to a connection confirm request and builds that two-byte request: the
 * opcode followed by the connection id cut to its low eight bits.
 */
package com.prinonor.connector.packets.wccp;

public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

    public WCCPR_ConnectionConfirmPacket(WCCPR_RspCode rspCode, int id) {
        super(Type.WCCPR_ConnectionConfirmPacket, rspCode, id);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static byte[] encodeRequest(int connectionId) {
        return new byte[]{WCCP_OpCode.CONNECTION_CONFIRM.getCode(), (byte) connectionId};
    }
}
