/*
 * Serves as the base for responses and holds the response code and connection id that each
 * subclass shares. create parses a response payload whose first byte names the request opcode
 * being answered and whose second byte gives the result. The third byte, read only on success,
 * gives the connection id.
 */
package com.prinonor.connector.packets.wccp;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decode;

public class WCCPR_Packet extends WCCP_Packet {

    private final WCCPR_RspCode rspCode;
    /**
     * Set to -1 by create whenever the response code is not SUCCESS.
     */
    private final int connectionId;

    public WCCPR_Packet(Type type, WCCPR_RspCode rspCode, int connectionId) {
        super(type);
        this.rspCode = rspCode;
        this.connectionId = connectionId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public WCCPR_RspCode getRspCode() {
        return rspCode;
    }

    public static WCCPR_Packet create(byte[] value) {

        WCCP_OpCode opCode = WCCP_OpCode.fromCode(Decode.uint8(value[0]));
        WCCPR_RspCode rspCode = WCCPR_RspCode.fromCode(Decode.uint8(value[1]));

        int connectionId = -1;
        // The id byte is read only on success, so a two-byte failure payload parses without
        // indexing past its end.
        if (rspCode.success()) {
            connectionId = Decode.uint8(value[2]);
        }

        // The opcode lookup falls back to NULL rather than null, so the switch never receives
        // null; NULL and the other opcodes without a case return null.
        switch (opCode) {
            case CONNECTION_APP_NAME:
                return new WCCPR_ConnectionAppNamePacket(rspCode, connectionId);
            case CONNECTION_DEVICE_NAME:
                return new WCCPR_ConnectionDeviceNamePacket(rspCode, connectionId);
            case CONNECTION_APP_UUID:
                return new WCCPR_ConnectionAppUuidPacket(rspCode, connectionId);
            case CONNECTION_CONFIRM:
                return new WCCPR_ConnectionConfirmPacket(rspCode, connectionId);
            case CONNECTION_INIT:
                return new WCCPR_ConnectionInitPacket(rspCode, connectionId);
            default:
        }
        return null;
    }

    public enum WCCPR_RspCode {

        NOT_SUPPORTED(0x03),
        RESERVED(0x00),
        SUCCESS(0x01),
        UNKNOWN_OPCODE(0x02),
        UNSPECIFIED_ERROR(0x04);
        private static final SparseArray<WCCPR_RspCode> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<WCCPR_Packet.WCCPR_RspCode>();
            for (WCCPR_RspCode opCode : WCCPR_RspCode.values())
                CODE_LOOKUP.put(opCode.getCode(), opCode);
        }

        private WCCPR_RspCode(int code) {
            this.code = (byte) code;
        }
        private final byte code;

        public byte getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        public static WCCPR_RspCode fromCode(int code) {
            WCCPR_RspCode result = CODE_LOOKUP.get(code);
            if (result != null)
                return result;
            // Unknown codes, for example 0x09, are treated as UNSPECIFIED_ERROR, so success() is
            // false for them.
            return UNSPECIFIED_ERROR;

        }
    }
}
