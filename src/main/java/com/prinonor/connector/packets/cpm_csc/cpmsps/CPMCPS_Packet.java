package com.prinonor.connector.packets.cpm_csc.cpmsps;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;

/**
 * Top level class for CPMCPS messages.
 */
public abstract class CPMCPS_Packet extends Packet {
    private static final Logger L = new Logger("CPMCPS_Packet");

    /**
     * op codes for the control point
     */

    public enum CPMCPS_OpCode /* byte */ {
        NULL(0x00),

        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),

        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),

        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),

        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),

        SET_SPAN_LENGTH(0x0A),
        REQUEST_SPAN_LENGTH(0x0B),

        START_SENSOR_OFFSET_COMPENSATION(0x0C),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
        REQUEST_SENSOR_SAMPLING_RATE(0x0E),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0F),
        START_ENHANCED_SENSOR_OFFSET_COMPENSATION(0x10),
        RESPONSE(0x20),
        ;

        private static final SparseArray<CPMCPS_OpCode> CODE_LOOKUP =
                new SparseArray<>();
        static {
            for (final CPMCPS_OpCode c : CPMCPS_OpCode.values()) {
                // Masking with 0xFF keeps keys in 0..255, as returned by uint8 reads. Without it,
                // any code at or above 0x80 would be stored under a negative key and never found.
                CODE_LOOKUP.put(0xFF & c.getCode(), c);
            }
        }

        private final byte code;

        CPMCPS_OpCode(final int code) {
            // Stored as a signed byte, so a code above 0x7F reads back negative from getCode.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Unknown codes return NULL, never null, so switching on the result cannot throw on null.
         */
        public static CPMCPS_OpCode fromCode(final int code) {
            final CPMCPS_OpCode note = CODE_LOOKUP.get(code);
            if (note != null) {
                return note;
            }
            return NULL;
        }
    }

    /**
     * Where the op code being responded to is in the packet.
     */
    protected static final byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0x00;

    /**
     * Where the response code is in the packet.
     */
    protected static final byte CPMCP_RESPONSE_CODE_OFFSET = 0x01;

    /**
     * Where the parameter is in the packet
     */
    protected static final byte CPMCP_RESPONSE_PARAMETER_OFFSET = 0x02;

    /**
     * Where the WF parameters are in the legacy response
     */
    protected static final byte CPMCP_RESPONSE_WF_PARAMS_OFFSET_LEGACY = 0x03;

    /**
     * Where the WF errors are in the legacy response.
     */
    protected static final byte CPMCP_RESPONSE_WF_ERROR_OFFSET_LEGACY = 0x02;

    /**
     * Standard zero offset error codes.
     */
    public enum CPMCPS_ZeroOffsetError /* byte */ {
        /**
         * 0xFF means a manufacturer-specific error detail follows in the packet.
         */
        POSITION(0x01),

        MANUFACTURER_ERROR_FOLLOWS(0xFF);

        private final byte code;

        CPMCPS_ZeroOffsetError(final int code) {
            this.code = (byte) code;
        }

        /**
         * Both values are compared as bytes, so 255 and -1 both match 0xFF.
         */
        public boolean isEqual(final int val) {
            return ((byte) val) == code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Manufacturer specific zero offset error codes.
     */
    public enum CPMCPS_ManufacturerZeroOffsetError /* byte */ {
        ACCEL_READ(0x20),
        ADC_READ(0x21),
        TEMP_READ(0x22),
        DPOT_READ(0x23),
        WRITE(0x25);
        private final byte code;

        CPMCPS_ManufacturerZeroOffsetError(final int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Parse the response into a {@link CPMCPSR_Packet} for use.
     * @param decoder supply the opcode, response code, and parameters.
     * @return the parsed packet, or null if the op code is not recognized.
     */
    public static CPMCPS_Packet create(final Decoder decoder) {
        // The first byte must be RESPONSE. Any other op code is logged and gives null. The decoder
        // is left just past this byte for CPMCPSR_Packet.create.
        final int code = decoder.uint8();
        final CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(code);
        switch (opCode) {
            case RESPONSE:
                return CPMCPSR_Packet.create(decoder);
            default:
                L.e("create unrecognized op code", opCode, code);
                return null;
        }
    }

    public CPMCPS_Packet(Type type) {
        super(type);
    }
}
