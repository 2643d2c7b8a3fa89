/*
 * Represents the response to a connection app name request and builds that request as an opcode
 * byte, a connection id byte and at most 18 characters of the name.
 */
package com.prinonor.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {

    public WCCPR_ConnectionAppNamePacket(WCCPR_RspCode rspCode, int id) {
        super(Type.WCCPR_ConnectionAppNamePacket, rspCode, id);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static byte[] encodeRequest(int connectionId, String appName) {
        
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        payload.write(WCCP_OpCode.CONNECTION_APP_NAME.getCode());
        // Only the low eight bits are written, so an id of 300 becomes 44.
        payload.write((byte) connectionId);
        String deviceName = appName;
        if(appName.length() > 18)
            deviceName = appName.substring(0, 18);
        
        // The byte-array write is inherited from OutputStream, which declares IOException, so the
        // catch is needed for the code to compile.
        try {
            payload.write(deviceName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return payload.toByteArray();
    }
}
