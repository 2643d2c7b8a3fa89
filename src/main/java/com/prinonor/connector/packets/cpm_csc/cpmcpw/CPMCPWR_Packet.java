/*
 * Base of the control-point responses, and the decoder that turns a response into the matching
 * subclass. decode reads the opcode byte and the response-code byte, may skip one extra byte, then
 * passes the same Decoder to the subclass constructor, which reads its own parameters from where
 * decode stopped. Response codes unknown to the enum are logged and mapped to UNSPECIFIED_ERROR,
 * so callers always get a non-null code.
 */
package com.prinonor.connector.packets.cpm_csc.cpmcpw;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet
{
    private final static Logger L = new Logger("CPMCPWR_Packet");

    /**
     * Byte positions within a response: the echoed opcode, the response code, an error byte and
     * the start of the parameters.
     */
    protected final static byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected final static byte WCPMCP_RESPONSE_CODE_OFFSET = 1;
    protected final static byte WCPMCP_RESPONSE_ERROR_OFFSET = 2;
    protected final static byte WCPMCP_RESPONSE_PARAMS_OFFSET = 3;

    protected enum CPMCPWR_RspCode
    {
        RESERVED(0x00),
        SUCCESS(0x01),
        OPCODE_NOT_SUPPORTED(0x02),
        UNSPECIFIED_ERROR(0x03),
        AUTHENTICATE_FAILED(0x04),
        CALIBRATION_ERROR(0x05),
        TRAINER_ERROR(0x40);

        /**
         * values() returns a new array on every call, so it is cached once for the lookups in
         * fromCode.
         */
        private final static CPMCPWR_RspCode[] VALUES = values();

        private final byte mCode;

        CPMCPWR_RspCode(int code)
        {
            mCode = (byte) code;
        }

        public byte getCode()
        {
            return mCode;
        }

        public boolean success()
        {
            return this == SUCCESS;
        }

        /**
         * Compares against the signed byte from getCode; every defined code is at most 0x7F, so
         * sign extension does not change a match. For example 0x40 returns TRAINER_ERROR, and 0x07
         * is logged and returns UNSPECIFIED_ERROR.
         */
        public static CPMCPWR_RspCode fromCode(int code)
        {
            for (CPMCPWR_RspCode rspCode : VALUES)
            {
                if (rspCode.getCode() == code)
                {
                    return rspCode;
                }
            }

            L.e("Unrecognized code " + code);
            return CPMCPWR_RspCode.UNSPECIFIED_ERROR;
        }
    }

    private final CPMCPWR_RspCode mResponseCode;

    protected CPMCPWR_Packet(Type type, CPMCPWR_RspCode responseCode)
    {
        super(type);
        mResponseCode = responseCode;
    }

    public CPMCPWR_RspCode getRspCode()
    {
        return mResponseCode;
    }

    public boolean success()
    {
        return mResponseCode.success();
    }

    /**
     * Reads at least two bytes in a fixed order: opcode, then response code. The decoder must be
     * positioned at the start of the response, since the subclasses read their parameters from it
     * afterwards.
     */
    public static CPMCPWR_Packet decode(Decoder decoder)
    {
        int response = decoder.uint8();
        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(response);
        CPMCPWR_RspCode responseCode = CPMCPWR_RspCode.fromCode(decoder.uint8());

        // The extra byte is read only on a successful response whose opcode is neither
        // SET_DEVICE_CAPABILITIES nor 0x0B; for all others the subclass parameters start right
        // after the response code.
        if (response != CPMCPW_OpCode.SET_DEVICE_CAPABILITIES.getCode() && responseCode.success() && response != 0x0B)
        {
            // Extra byte: low 7 bits hold a response code, the top bit a flag
            int errorCodeAndFlag = decoder.uint8();
            CPMCPWR_RspCode.fromCode(errorCodeAndFlag & 0x7F);
            boolean flagSet = (errorCodeAndFlag & 0x80) != 0;
        }

        switch (opCode)
        {
        case FACTORY_CALIBRATE:
            return new CPMCPWR_FactoryCalibratePacket(responseCode, decoder);
        case ENABLE_ANT_RADIO:
            return new CPMCPWR_EnableAntRadioPacket(responseCode);
        case SET_SLOPE:
            return new CPMCPWR_SetSlopePacket(responseCode);
        case SET_TEMP_SLOPE:
            return new CPMCPWR_SetTempSlopePacket(responseCode);
        case ASSIGN_DEVICE_INFO:
            return new CPMCPWR_AssignDeviceInfoPacket(responseCode);
        case READ_TEMPERATURE:
            return new CPMCPWR_ReadTemperaturePacket(responseCode, decoder);
        case READ_ACCELEROMETER:
            return new CPMCPWR_ReadAcceleromoterPacket(responseCode, decoder);
        case READ_CALIBRATION:
            return new CPMCPWR_ReadCalibrationPacket(responseCode, decoder);
        case READ_DEVICE_INFO:
            return new CPMCPWR_ReadDeviceInfoPacket(responseCode, decoder);
        case READ_DEVICE_CAPABILITIES:
            return new CPMCPWR_ReadDeviceCapabilitiesPacket(responseCode, decoder);
        case SET_DEVICE_CAPABILITIES:
            return new CPMCPWR_SetDeviceCapabilitiesPacket(responseCode, decoder);
        case READ_PAIRED_ANT_ID:
            return new CPMCPWR_ReadPairedAntIdPacket(responseCode, decoder);
        case SET_PAIRED_ANT_ID:
            return new CPMCPWR_SetPairedAntIdPacket(responseCode, decoder);
        case CONFIRM_PAIRED_DEVICE_COMMUNICATION:
            return new CPMCPWR_ConfirmPairedDeviceCommunicationPacket(responseCode, decoder);
        case SET_CRANK_LENGTH:
            return new CPMCPWR_SetCrankLengthPacket(responseCode);
        // Opcodes without a case here give null, so callers must check the result before using it.
        default:
            L.e("create unexpected inner op code", opCode);
            return null;
        }
    }
}
