/*
 * Decodes CPMCPW messages from ANT power devices and defines the op codes that request encoders
 * put in their first byte. decode reads one unsigned byte, maps it to an op code through a lookup
 * table built once from the enum values, and passes the decoder on only for RESPONSE, to
 * CPMCPWR_Packet.decode. Any other code, including one with no matching constant, is logged and
 * yields null.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;

/**
 * Base class of CPMCPW packets sent to and from ANT power devices.
 */
public abstract class CPMCPW_Packet extends Packet {
    private static final Logger L = new Logger("CPMCPW_Packet");


    /**
     * Each constant keeps its wire code as a byte, so 0xFF is held as -1.
     */
    public static enum CPMCPW_OpCode {
         RESPONSE(0x01)
        ,RESERVED_02(0x02)
        ,FACTORY_CALIBRATE(0x03)
        ,SET_SLOPE(0x04)
        ,SET_TEMP_SLOPE(0x05)
        ,ENABLE_ANT_RADIO(0x06)
        ,ASSIGN_DEVICE_INFO(0x07)
        ,READ_TEMPERATURE(0x08)
        ,READ_CALIBRATION(0x09)
        ,READ_DEVICE_INFO(0x0A)
        ,SET_DEVICE_CAPABILITIES(0x0B)
        ,READ_DEVICE_CAPABILITIES(0x0C)
        ,SET_PAIRED_ANT_ID(0x0D)
        ,READ_PAIRED_ANT_ID(0x0E)
        ,PAIRED_ANT_DEVICE_STATE(0x0F)
        ,CONFIRM_PAIRED_DEVICE_COMMUNICATION(0x10)
        ,SET_SLEEP(0x11)
        ,SET_CRANK_LENGTH(0x12)
        ,RESERVED_20(0x20)
        ,READ_ACCELEROMETER(0x21)
        ,NULL(0xFF);

        private final byte code;

        private CPMCPW_OpCode(int code) {
            this.code = (byte) code;
        }

        /**
         * Filled once in the static block below; keys are the byte codes widened to int, so 0xFF
         * is stored under -1.
         */
        private static SparseArray<CPMCPW_OpCode> CODE_LOOKUP = new SparseArray<CPMCPW_OpCode>();
        static {
            for (CPMCPW_OpCode o : values()) {
                CODE_LOOKUP.put(o.getCode(), o);
            }
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Unknown codes fall back to NULL instead of null; a lookup of 255 misses the -1 key and
         * also yields NULL.
         */
        public static CPMCPW_OpCode fromCode(int code) {
            CPMCPW_OpCode ret = CODE_LOOKUP.get(code);
            if (ret != null) return ret;
            return NULL;
        }
    }

    protected CPMCPW_Packet(Type type) {
        super(type);
    }

    public static CPMCPW_Packet decode(Decoder decoder) {
        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(decoder.uint8());

        decoder.copyRemaining();

        // Only responses are decoded here; every other op code ends in a log line and a null
        // result that callers must handle.
        switch(opCode) {
            case RESPONSE:               return CPMCPWR_Packet.decode(decoder);
            default:
                L.e("create unrecognized op code", opCode);
                return null;
        }
    }
}
