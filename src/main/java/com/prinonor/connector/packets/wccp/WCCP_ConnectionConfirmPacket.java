/*
 * Parses a two-byte confirmation payload, connection id first and result code second, into a
 * packet. Result codes go through a lookup table built at class load, and codes without a constant
 * become UNKNOWN.
 */
package com.prinonor.connector.packets.wccp;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decode;
import com.prinonor.connector.packets.Packet;

public class WCCP_ConnectionConfirmPacket extends Packet {

    public enum Result {

        UNKNOWN(0x00),
        SUCCESS(0x01),
        USER_REJECT(0x02),
        APP_CONNECTED(0x03);
        /**
         * Filled once from values() in the static block; fromCode only reads it.
         */
        private static final SparseArray<Result> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<Result>();
            for (Result opCode : Result.values())
                CODE_LOOKUP.put(opCode.getCode(), opCode);
        }

        private Result(int code) {
            this.code = (byte) code;
        }
        private final byte code;

        public byte getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        public static Result fromCode(int code) {
            Result result = CODE_LOOKUP.get(code);
            if (result != null)
                return result;
            return UNKNOWN;

        }
    }

    private final int connectionId;
    private final Result result;

    public WCCP_ConnectionConfirmPacket(byte[] value) {
        super(Type.WCCP_ConnectionConfirmPacket);
        // The id comes first here, the reverse of the response payload parsed by WCCPR_Packet,
        // where the result code comes before the id.
        this.connectionId = Decode.uint8(value[0]);
        // For example a second byte of 0x02 gives USER_REJECT and 0x07 gives UNKNOWN.
        this.result = Result.fromCode(Decode.uint8(value[1]));
    }

    public int getConnectionId() {
        return connectionId;
    }

    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId + ", result=" + result + "]";
    }

}
