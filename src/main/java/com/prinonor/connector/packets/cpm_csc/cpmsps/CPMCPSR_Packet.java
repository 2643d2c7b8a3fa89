/*
 * Parses a control point response whose leading response byte has already been consumed by
 * CPMCPS_Packet.create. The op code byte being answered and the result code byte are read first.
 * Then the subclass for that op code is built, and its constructor reads any remaining parameter
 * bytes from the same decoder. success() lets each subclass choose between its success and failure
 * layouts.
 */
package com.prinonor.connector.packets.cpm_csc.cpmsps;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decoder;

/**
 * Top level class for CPMCPS response message packets.
 */
public class CPMCPSR_Packet extends CPMCPS_Packet {

    public enum CPMCPSR_RspCode {
        INVALID_PARAMETER(3),
        NULL(0),
        OPCODE_NOT_SUPPORTED(2),
        OPERATION_FAILED(4),
        SUCCESS(1),
        WF_CALIBRATION_ERROR(5);

        /**
         * Built once in the static block, keyed by the int code, so fromCode is a lookup rather
         * than a scan of values().
         */
        private static SparseArray<CPMCPSR_RspCode> CODE_LOOKUP = new SparseArray<>();
        static
        {
            for(CPMCPSR_RspCode c : values())
            {
                CODE_LOOKUP.put(c.getCode(), c);
            }
        }
        private final int mCode;

        CPMCPSR_RspCode(int code) {
            this.mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Any unknown code, for example 7, maps to NULL; success() then returns false, so
         * subclasses take their failure path.
         */
        public static CPMCPSR_RspCode fromCode(final int code)
        {
            CPMCPSR_RspCode note = CODE_LOOKUP.get(code);
            if (note != null)
            {
                return note;
            }
            return CPMCPSR_RspCode.NULL;
        }
    }

    private final CPMCPSR_RspCode rspCode;

    public CPMCPSR_Packet(Type type, final CPMCPSR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public boolean success() {
        return rspCode == CPMCPSR_RspCode.SUCCESS;
    }

    public CPMCPSR_RspCode getRspCode() {
        return rspCode;
    }

    /**
     * The order matters: the op code byte comes first, then the response code. This method returns
     * null for op codes without a response class here, such as SET_CHAIN_LENGTH.
     */
    public static CPMCPSR_Packet create(final Decoder decoder) {
        final CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(decoder.uint8());
        final CPMCPSR_RspCode rspCode = CPMCPSR_RspCode.fromCode(decoder.uint8());

        switch (opCode) {
            case START_SENSOR_OFFSET_COMPENSATION:
                return new CPMCPSR_StartSensorOffsetPacket(rspCode, decoder);
            case START_ENHANCED_SENSOR_OFFSET_COMPENSATION:
                return new CPMCPSR_StartEnhancedSensorOffsetPacket(rspCode, decoder);
            case REQUEST_CRANK_LENGTH:
                return new CPMCPSR_GetCrankLengthPacket(rspCode, decoder);
            case SET_CRANK_LENGTH:
                // A set crank length reply carries no parameters, so the decoder is not passed on.
                return new CPMCPSR_SetCrankLengthPacket(rspCode);
            default:
                return null;
        }
    }

}
