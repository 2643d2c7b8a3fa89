/*
 * Represents the response to a connection init request and builds that request as two bytes: the
 * opcode and the code of the requested role. Unlike the other requests, it carries no connection
 * id.
 */
package com.prinonor.connector.packets.wccp;

import com.prinonor.connector.capabilities.ConfirmConnection;

public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

    public WCCPR_ConnectionInitPacket(WCCPR_RspCode rspCode, int id) {
        super(Type.WCCPR_ConnectionInitPacket, rspCode, id);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionInitPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static byte[] encodeRequest(ConfirmConnection.Role role) {
        return new byte[]{WCCP_OpCode.CONNECTION_INIT.getCode(), role.getCode()};
    }
}
