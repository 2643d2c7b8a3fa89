/*
 * Serves as the base for packets of this protocol and as the entry point for decoding them. create
 * reads one opcode byte, copies the rest of the decoder's bytes and passes them to the packet type
 * for that opcode. Responses continue into WCCPR_Packet.create, which reads its own opcode and
 * result from the copied bytes.
 */
package com.prinonor.connector.packets.wccp;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;

public class WCCP_Packet extends Packet {
    
    private final static Logger L = new Logger("WCCP_Packet");


    public enum WCCP_OpCode {

        CONNECTION_APP_NAME(0x05),
        CONNECTION_APP_UUID(0x03),
        CONNECTION_CONFIRM(0x06),
        CONNECTION_DEVICE_NAME(0x04),
        CONNECTION_INIT(0x02),
        NULL(0x00),
        RESPONSE(0x01),
        SHUTDOWN(0x07),
        SW_RESET(0x08),
        PING(0x09);
        /**
         * Maps byte codes to opcodes; through fromCode, unmatched codes resolve to NULL and never
         * to null.
         */
        private static final SparseArray<WCCP_OpCode> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<WCCP_Packet.WCCP_OpCode>();
            for (WCCP_OpCode opCode : WCCP_OpCode.values())
                CODE_LOOKUP.put(opCode.getCode(), opCode);
        }

        private WCCP_OpCode(int code) {
            this.code = (byte) code;
        }
        private final byte code;

        public byte getCode() {
            return code;
        }

        public static WCCP_OpCode fromCode(int code) {
            WCCP_OpCode result = CODE_LOOKUP.get(code);
            if (result != null)
                return result;
            return NULL;

        }
    }

    public WCCP_Packet(Type type, long timestamp) {
        super(type, timestamp);
    }

    protected WCCP_Packet(Type type) {
        super(type);
    }

    public static Packet create(Decoder dec) {

        WCCP_OpCode opCode = WCCP_OpCode.fromCode(dec.uint8());
        
        // Copying first lets each subclass index its payload from 0, so for a stream 01 09 01 the
        // response parser sees 09 01.
        byte[] remaining = dec.copyRemaining();

        switch (opCode) {
            case CONNECTION_CONFIRM:
                return new WCCP_ConnectionConfirmPacket(remaining);
            case RESPONSE:
                return WCCPR_Packet.create(remaining);
            case PING:
                return new WCCP_PingPacket();
            case SHUTDOWN:
                return new WCCP_ShutdownPacket();
            // Reached by NULL and by opcodes without a case, such as init and the name and UUID
            // requests; these are logged as a warning and give null.
            default:
                L.w("create opCode not supported", opCode);
                break;
        }

        return null;
    }
}
