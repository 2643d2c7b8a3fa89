/*
 * Represents the response to a connection device name request and builds that request from an
 * opcode byte, a connection id byte and the name.
 */
package com.prinonor.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {

    public WCCPR_ConnectionDeviceNamePacket(WCCPR_RspCode rspCode, int id) {
        super(Type.WCCPR_ConnectionDeviceNamePacket, rspCode, id);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
    }

    public static byte[] encodeRequest(int connectionId, String deviceName) {
        
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        payload.write(WCCP_OpCode.CONNECTION_DEVICE_NAME.getCode());
        payload.write((byte) connectionId);
        // Names longer than 18 characters are cut to their first 18, so a 25-character name sends
        // only characters 0 to 17; the reassignment changes only the local parameter.
        if(deviceName.length() > 18)
            deviceName = deviceName.substring(0, 18);
        
        try {
            payload.write(deviceName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return payload.toByteArray();
    }
}
