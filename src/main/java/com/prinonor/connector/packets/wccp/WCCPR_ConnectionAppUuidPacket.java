/*
 * Represents the response to a connection app UUID request and builds that request as an opcode
 * byte, a connection id byte and the UUID bytes produced by Encode.uuid.
 */
package com.prinonor.connector.packets.wccp;

import com.prinonor.common.codecs.Encode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {

    public WCCPR_ConnectionAppUuidPacket(WCCPR_RspCode rspCode, int id) {
        super(Type.WCCPR_ConnectionAppUuidPacket, rspCode, id);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppUuidPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static byte[] encodeRequest(int connectionId, UUID uuid) {
        
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        payload.write(WCCP_OpCode.CONNECTION_APP_UUID.getCode());
        // The cast keeps only the low eight bits of the id, matching the one-byte id field that
        // the response parser reads.
        payload.write((byte) connectionId);

        try {
            payload.write(Encode.uuid(uuid));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return payload.toByteArray();
    }
}
