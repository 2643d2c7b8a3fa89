/*
 * Decodes control-point responses from a crank power meter into typed fields, and builds the
 * matching request byte arrays. The constructor takes the first byte as the opcode and picks the
 * payload layout from it. It turns raw integers into real units with the shared scale constants,
 * and the getters expose the results. Each static encoder emits the passkey bytes in swapped
 * order, then the opcode, then a little-endian payload scaled by the same constants, so a value
 * that is written and read back decodes to the same number, up to rounding. Fields that a given
 * opcode does not carry keep their Java defaults: 0, false or null.
 */
package com.prinonor.connector.packets.stages;

import android.util.Log;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;

import stages.BikePowerTypes;

public class StagesCTRLPTPacket extends Packet {
    /**
     * Raw slope units per unit of slope, used to decode GET_SETTINGS and to encode SET_SLOPE; raw
     * 20000 decodes to 1.0.
     */
    private static final double SLOPE_SCALE = 20000;
    /**
     * Crank length travels in half units, so raw 345 decodes to 172.5.
     */
    private static final double CRANK_LENGTH_SCALE = 2;
    /**
     * Divisor for the signed temperature slope; raw -1600 decodes to -0.5.
     */
    private static final double TEMP_SLOPE_SCALE = 3200;
    /**
     * Threshold divisor for the nonlinear values; raw 1500 decodes to 1.5 kg.
     */
    private static final double NONLINEAR_THRESHOLD_SCALE = 1000;
    /**
     * Shared divisor for both nonlinear adjustment values; raw 250 decodes to 0.025.
     */
    private static final double NONLINEAR_PARAMS_SCALE = 10000;
    /**
     * The hifi slope travels as an unsigned 32-bit count of 1e-7 steps.
     */
    private static final double HIFI_SLOPE_SCALE = 1e7;
    /**
     * The settle time byte counts steps of 50, so raw 4 means 200; it is an int so the decoded
     * settleTime stays integral.
     */
    private static final int SETTLE_TIME_SCALE = 50;
    // Control point passkey, sent byte-swapped in front of every request.
    private static final byte[] passkey = new byte[]{(byte) 0x00, (byte) 0x00};
    /**
     * Remains 0 unless a GET_SETTINGS response carries the optional trailing version byte.
     */
    private int serviceVersion = 0;
    private StagesControlPointOpCode opCode;
    private StagesControlPointResultCode resultCode;
    /**
     * Each field from here on is set only by the constructor cases that read it, and is never
     * changed afterwards.
     */
    private int antId;
    private int pairedAntId;
    private double slope;
    private double tempSlope;
    private double crankLength;
    private int dac;
    private BikePowerTypes.CrankPosition crankPosition;
    private BikePowerTypes.CrankPairing crankPairing;
    private BikePowerTypes.BikeTypeV3 bikeType;
    private long serialNumber;
    private long settleTime;
    private boolean pairingActive;
    private int offsetResponse;
    private double temperature;
    private int lastZeroOffset;
    private double thresholdKg;
    private double adjustUp;
    private double adjustDown;
    private BikePowerTypes.CrankModel crankModel;
    private double hifiSlope;
    private int crankOrientation;
    private boolean gyroEnabled;
    private int receptionTimestamp;
    private int rightPacketCount;
    private int period;

    /**
     * Fills only the fields that belong to the received opcode; the decoder must yield enough
     * bytes for that opcode's layout.
     */
    public StagesCTRLPTPacket(Decoder decoder) {
        super(Type.SCS_ControlPointPacket);
        // forCode returns null for a byte that matches no opcode, and switching on null throws
        // NullPointerException. Opcodes with no case below, such as START_DFU or GET_SLOPE, leave
        // every other field at its default.
        opCode = StagesControlPointOpCode.forCode(decoder.uint8());

        switch (opCode) {
            case CALIBRATE_DAC:
            // CALIBRATE_DAC and GET_DAC both reply with a single DAC byte.
            case GET_DAC: {
                dac = decoder.uint8();
                break;
            }
            case GET_TEMPERATURE: {
                // Signed hundredths of a degree: 2350 gives 23.5, -150 gives -1.5.
                temperature = decoder.sint16() / 100.0;
                break;
            }

            case SET_DAC:
            case SET_ANT_ID:
            case SET_PAIRED_ANT_ID:
            case SET_SLOPE:
            case SET_TEMP_SLOPE:
            case SET_CRANK_LENGTH:
            case SET_CRANK_TYPE:
            case SET_SERIAL_NUMBER:
            case SET_SETTLE_TIME:
            case SET_CRANK_MODEL:
            case SET_NONLINEAR_VALUES:
            case SET_GYRO_ENABLED:
            case SET_HIFI_SLOPE:
            case SET_CRANK_ORIENTATION:
            {
                // All setter acknowledgements carry one result byte; values outside 0..4 map to
                // null and are logged as "null".
                resultCode = StagesControlPointResultCode.forCode(decoder.uint8());
                Log.i("RESPONSE", opCode + " received with value " + resultCode);
                break;
            }
            case CALIBRATE_FORCE: {
                // Kept as the raw unsigned 16-bit value, with no scaling.
                offsetResponse = decoder.uint16();
                break;
            }

            case GET_SETTINGS: {
                // Each set bit announces a field. The fields follow in the fixed order of the if
                // blocks below, so those blocks must stay in wire order. For example, flags 0x05
                // means two bytes of ANT id, then two bytes of slope, with the paired ANT id
                // skipped.
                int flags = decoder.uint8();

                if ((GET_SETTINGS_FLAGS.ANT_ID.getNumValue() & flags) > 0) {
                    antId = decoder.uint16();
                }

                if ((GET_SETTINGS_FLAGS.PAIRED_ANT_ID.getNumValue() & flags) > 0) {
                    pairedAntId = decoder.uint16();
                }

                if ((GET_SETTINGS_FLAGS.SLOPE.getNumValue() & flags) > 0) {
                    slope = decoder.uint16() / SLOPE_SCALE;
                }

                if ((GET_SETTINGS_FLAGS.TEMP_SLOPE.getNumValue() & flags) > 0) {
                    tempSlope = decoder.sint16() / TEMP_SLOPE_SCALE;
                }

                if ((GET_SETTINGS_FLAGS.CRANK_LENGTH.getNumValue() & flags) > 0) {
                    crankLength = decoder.uint16() / CRANK_LENGTH_SCALE;
                }

                if ((GET_SETTINGS_FLAGS.DAC.getNumValue() & flags) > 0) {
                    dac = decoder.uint8();
                }

                if ((GET_SETTINGS_FLAGS.CRANK_TYPE.getNumValue() & flags) > 0) {
                    // The crank type is three separate bytes, always read together: position, then
                    // pairing, then bike type.
                    crankPosition = BikePowerTypes.CrankPosition.fromInt(decoder.uint8());
                    crankPairing = BikePowerTypes.CrankPairing.fromInt(decoder.uint8());
                    bikeType = BikePowerTypes.BikeTypeV3.fromInt(decoder.uint8());
                }
                // The version byte is optional: it is read only when bytes remain and bit 7 is
                // set, and otherwise it is 0, so shorter replies still decode.
                if (decoder.remaining() > 0) {
                    if ((flags & GET_SETTINGS_FLAGS.SERVICE_VERSION.getNumValue()) > 0) {
                        serviceVersion = decoder.uint8();
                    } else serviceVersion = 0;
                } else serviceVersion = 0;

                break;
            }
            case GET_SERIAL_NUMBER: {
                // Counts bytes consumed so far, so that each new byte lands 8 bits higher than the
                // last.
                int length = 0;

                // Little-endian, as many bytes as remain in the packet.
                while (decoder.remaining() > 0) {
                    // Little-endian accumulation: bytes 0x01 0x02 give 0x0201 = 513.
                    this.serialNumber |= ((long) decoder.uint8() << (length * 8));
                    length++;
                }
                break;
            }
            case GET_SETTLE_TIME: {
                // Widened to long before multiplying: raw 255 gives 12750.
                settleTime = (long) decoder.uint8() * SETTLE_TIME_SCALE;
                break;
            }
            case GET_LAST_ZERO_OFFSET: {
                lastZeroOffset = decoder.uint16();
                break;
            }
            case GET_NONLINEAR_VALUES: {
                // Three unsigned 16-bit values in the order threshold, adjust up, adjust down,
                // which is the same order encodeSetNonlinearValues writes.
                thresholdKg = decoder.uint16() / NONLINEAR_THRESHOLD_SCALE;
                adjustUp = decoder.uint16() / NONLINEAR_PARAMS_SCALE;
                adjustDown = decoder.uint16() / NONLINEAR_PARAMS_SCALE;
                break;
            }
            case GET_CRANK_MODEL: {
                // The model is a 16-bit code, matching the two bytes encodeSetCrankModel sends.
                crankModel = BikePowerTypes.CrankModel.getCrankModelFromInt(decoder.uint16());
                break;
            }
            case GET_HIFI_SLOPE: {
                // Unsigned 32-bit raw over 1e7: 12345678 gives 1.2345678.
                hifiSlope = decoder.uint32() / HIFI_SLOPE_SCALE;
                break;
            }
            case CONFIRM_PAIRING_ACTIVE: {
                // True when the byte equals the success code 1. On a freshly decoded object
                // pairingActive starts false, so the OR only passes the comparison through.
                pairingActive = decoder.uint8() == StagesControlPointResultCode.SCS_RESPONSE_SUCCESS.getCode() || pairingActive;
                break;
            }
            case LR_RECEPTION: {
                // Five bytes: a 16-bit timestamp, an 8-bit right packet count, then a 16-bit
                // period, all left unscaled.
                receptionTimestamp = decoder.uint16();
                rightPacketCount = decoder.uint8();
                period = decoder.uint16();
                break;
            }
            case GET_GYRO_ENABLED: {
                gyroEnabled = decoder.bool();
                break;
            }
            case GET_CRANK_ORIENTATION: {
                // The orientation is kept as its raw byte; encodeSetCrankOrientation sends the
                // same single byte.
                crankOrientation = decoder.uint8();
                break;
            }

        }
    }

    /**
     * For subclasses: nothing is decoded, opCode is null and every field keeps its default until
     * the subclass sets it.
     */
    protected StagesCTRLPTPacket(Type type) {
        super(type);
    }

    /**
     * The getters return what the constructor decoded, or 0, false or null when the opcode did not
     * carry that field.
     */
    public int getServiceVersion() {
        return serviceVersion;
    }

    public int getReceptionTimestamp() {
        return receptionTimestamp;
    }

    public int getRightPacketCount() {
        return rightPacketCount;
    }

    public int getPeriod() {
        return period;
    }

    public StagesControlPointOpCode getOpCode() {
        return opCode;
    }

    public StagesControlPointResultCode getResultCode() {
        return resultCode;
    }

    public int getAntId() {
        return antId;
    }

    public int getPairedAntId() {
        return pairedAntId;
    }

    public double getSlope() {
        return slope;
    }

    public double getTempSlope() {
        return tempSlope;
    }

    public double getCrankLength() {
        return crankLength;
    }

    public int getDac() {
        return dac;
    }

    public BikePowerTypes.CrankPosition getCrankPosition() {
        return crankPosition;
    }

    public BikePowerTypes.CrankPairing getCrankPairing() {
        return crankPairing;
    }

    public int getCrankOrientation() { return crankOrientation; }

    public BikePowerTypes.BikeTypeV3 getBikeType() {
        return bikeType;
    }

    public int getOffsetResponse() {
        return offsetResponse;
    }

    public int getLastZeroOffset() {
        return lastZeroOffset;
    }

    public double getTemperature() {
        return temperature;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public long getSettleTime() {
        return settleTime;
    }

    public boolean getPairingActive() {return pairingActive;}

    public double getThresholdKg() { return thresholdKg; }

    public double getAdjustUp() { return adjustUp; }

    public double getAdjustDown() { return adjustDown; }

    public double getHifiSlope() { return hifiSlope; }

    public boolean getGyroEnabled() { return gyroEnabled; }

    public BikePowerTypes.CrankModel getCrankModel() { return crankModel; }

    /**
     * Every request has the same layout: passkey[1], passkey[0], the opcode byte, then any
     * parameters low byte first. DFU takes no parameters.
     */
    public static byte[] encodeDFURequest() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.START_DFU.getCode()
        };
    }

    public static byte[] encodeGetSettingsRequest() {
        // The parameter 0xff has every GET_SETTINGS_FLAGS bit set.
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_SETTINGS.getCode(), (byte) 0xff
        };
    }

    /**
     * Only the low 8 bits of dac are sent.
     */
    public static byte[] encodeSetDACRequest(int dac) {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_DAC.getCode(), (byte) dac
        };
    }

    public static byte[] encodeGetDACRequest() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_DAC.getCode()
        };
    }

    /**
     * Encoded as a single byte, 1 for enabled and 0 for disabled; the reply is read with
     * decoder.bool().
     */
    public static byte[] encodeSetGyroEnabledRequest(boolean enabled) {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_GYRO_ENABLED.getCode(), (byte) (enabled ? 1 : 0)
        };
    }

    public static byte[] encodeGetGyroEnabledRequest() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_GYRO_ENABLED.getCode()
        };
    }

    public static byte[] encodeSetSlopeRequest(double slope) {
        // Adding 0.5 before the cast rounds to the nearest raw unit: 1.0 gives 20000 = 0x4E20,
        // sent as 0x20 0x4E. Only the low 16 bits are sent.
        int raw = (int) (0.5 + slope * SLOPE_SCALE);

        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_SLOPE.getCode(), (byte) (raw & 0xff),
                (byte) ((raw >> 8) & 0xff)
        };
    }

    public static byte[] encodeSetHifiSlope(double slope) {
        // Rounded the same way and sent as four little-endian bytes: 1.2345678 gives 12345678.
        long raw = (long) (0.5 + slope * HIFI_SLOPE_SCALE);
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_HIFI_SLOPE.getCode(), (byte) (raw & 0xff),
                (byte) ((raw >> 8) & 0xff), (byte) ((raw >> 16) & 0xff), (byte) ((raw >> 24) & 0xff)
        };
    }

    public static byte[] encodeSetTempSlopeRequest(double tempSlope) {
        // There is no 0.5 here, so the cast truncates toward zero. A value of -0.5 gives -1600,
        // sent in two's complement as 0xC0 0xF9, which the signed 16-bit read in GET_SETTINGS
        // turns back into -0.5.
        int raw = (int) (tempSlope * TEMP_SLOPE_SCALE);

        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_TEMP_SLOPE.getCode(), (byte) (raw & 0xff),
                (byte) ((raw >> 8) & 0xff)
        };
    }

    /**
     * The low 16 bits of the id, low byte first.
     */
    public static byte[] encodeSetAntIdRequest(int antId) {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_ANT_ID.getCode(), (byte) (antId & 0xff),
                (byte) ((antId >> 8) & 0xff)
        };
    }

    public static byte[] encodeSetSerialNumber(long serial) {
        // The low four bytes of serial, low byte first. The GET_SERIAL_NUMBER decoder reads
        // whatever length the reply has, so a four-byte reply round-trips.
        byte[] s = new byte[]{
                (byte) (serial & 0xff), (byte) ((serial >> 8) & 0xff), (byte) ((serial >> 16) & 0xff),
                (byte) ((serial >> 24) & 0xff)
        };

        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_SERIAL_NUMBER.getCode(), s[0],
                s[1], s[2], s[3]
        };
    }

    /**
     * Same two-byte little-endian layout as encodeSetAntIdRequest.
     */
    public static byte[] encodeSetPairedAntIdRequest(int pairedAntId) {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_PAIRED_ANT_ID.getCode(), (byte) (pairedAntId & 0xff),
                (byte) ((pairedAntId >> 8) & 0xff)

        };
    }

    public static byte[] encodeSetCrankLengthRequest(double crankLength) {
        // Truncated after scaling: 172.5 gives 345 = 0x0159, sent as 0x59 0x01.
        int raw = (int) (crankLength * CRANK_LENGTH_SCALE);

        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_CRANK_LENGTH.getCode(), (byte) (raw & 0xff),
                (byte) ((raw >> 8) & 0xff)
        };
    }

    public static byte[] encodeSetNonlinearValues(double thresholdKg, double adjustUp, double adjustDown) {
        // Each value is scaled, truncated toward zero and sent as two little-endian bytes: 1.5 kg
        // gives 1500 = 0x05DC, sent as 0xDC 0x05.
        int thr = (int) (thresholdKg * NONLINEAR_THRESHOLD_SCALE);
        int aUp = (int) (adjustUp * NONLINEAR_PARAMS_SCALE);
        int aDown = (int) (adjustDown * NONLINEAR_PARAMS_SCALE);

        byte[] values = new byte[]{
                (byte) thr, (byte) (thr >> 8), (byte) aUp, (byte) (aUp >> 8), (byte) aDown, (byte) (aDown >> 8)
        };
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_NONLINEAR_VALUES.getCode(), values[0],
                values[1], values[2], values[3], values[4], values[5]
        };
    }

    public static byte[] encodeSetCrankModel(BikePowerTypes.CrankModel model) {
        // model.val is split into its low and then its high byte.
        byte lsb = (byte) (model.val);
        byte hsb = (byte) (model.val >> 8);

        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_CRANK_MODEL.getCode(), lsb, hsb
        };
    }

    public static byte[] encodeCalibrateDacRequest() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.CALIBRATE_DAC.getCode()
        };
    }

    /**
     * Sends the enum ordinals, one byte each, in the same position, pairing, bike type order that
     * the CRANK_TYPE flag reads.
     */
    public static byte[] encodeSetCrankType(BikePowerTypes.CrankPosition pos, BikePowerTypes.CrankPairing pair,
                                            BikePowerTypes.BikeTypeV3 type) {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_CRANK_TYPE.getCode(),
                (byte) pos.ordinal(), (byte) pair.ordinal(), (byte) type.ordinal()
        };
    }

    public static byte[] encodeCalibrateForce() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.CALIBRATE_FORCE.getCode()
        };
    }

    /**
     * The reply is in signed hundredths of a degree and is decoded by the GET_TEMPERATURE case.
     */
    public static byte[] encodeGetTemperature() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_TEMPERATURE.getCode()
        };
    }

    public static byte[] encodeGetSerialNumber() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_SERIAL_NUMBER.getCode()
        };
    }

    public static byte[] encodeSetSleep() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_SLEEP.getCode()
        };
    }

    public static byte[] encodeSetSettleTime(long time) {
        // Integer division drops any remainder, so 230 sends 4, which reads back as 200. The mask
        // keeps one byte, so times above 12750 wrap.
        byte st = (byte) ((time / SETTLE_TIME_SCALE) & 0xff);

        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_SETTLE_TIME.getCode(), st
        };
    }

    public static byte[] encodeGetSettleTime() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_SETTLE_TIME.getCode()
        };
    }

    public static byte[] encodeSetHighSpeedMode(boolean highSpeedMode) {
        // A single flag byte, 1 or 0; the constructor has no case for this opcode, so its reply
        // decodes to an object with only opCode set.
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_HIGH_SPEED_MODE.getCode(),
                (byte) (highSpeedMode ? 1 : 0)
        };
    }

    /**
     * Only the low 8 bits of crankOrientation are sent.
     */
    public static byte[] encodeSetCrankOrientation(int crankOrientation) {
         return new byte[] {
                 passkey[1], passkey[0], (byte) StagesControlPointOpCode.SET_CRANK_ORIENTATION.getCode(),
                 (byte) crankOrientation
         };
    }

    public static byte[] encodeGetLastZeroOffset() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_LAST_ZERO_OFFSET.getCode()
        };
    }

    public static byte[] encodeGetNonlinearValues() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_NONLINEAR_VALUES.getCode()
        };
    }

    public static byte[] encodeGetCrankModel() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_CRANK_MODEL.getCode()
        };
    }

    /**
     * The reply is one byte, compared with the success code in the CONFIRM_PAIRING_ACTIVE case.
     */
    public static byte[] encodeConfirmPairingActive() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.CONFIRM_PAIRING_ACTIVE.getCode()
        };
    }

    public static byte[] encodeGetHifiSlope() {
        return new byte[]{
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_HIFI_SLOPE.getCode()
        };
    }

    public static byte[] encodeGetCrankOrientation() {
        return new byte[] {
                passkey[1], passkey[0], (byte) StagesControlPointOpCode.GET_CRANK_ORIENTATION.getCode()
        };
    }

    /**
     * The bit masks in a GET_SETTINGS response, in the same ascending order as the fields that
     * follow the flags byte.
     */
    public enum GET_SETTINGS_FLAGS {
        ANT_ID(1),
        PAIRED_ANT_ID(1 << 1),
        SLOPE(1 << 2),
        TEMP_SLOPE(1 << 3),
        CRANK_LENGTH(1 << 4),
        DAC(1 << 5),
        CRANK_TYPE(1 << 6),
        SERVICE_VERSION(1 << 7);

        private int numValue;

        GET_SETTINGS_FLAGS(int numValue) {
            this.numValue = numValue;
        }

        public int getNumValue() {
            return numValue;
        }
    }

    /**
     * Each code is sent as the request's third byte and read back as the first byte of the
     * response. The setters use 0 to 13 and the getters and actions start at 0x11.
     */
    public enum StagesControlPointOpCode {
        START_DFU(0),
        SET_DAC(1),
        SET_SLOPE(2),
        SET_TEMP_SLOPE(3),
        SET_ANT_ID(4),
        SET_PAIRED_ANT_ID(5),
        SET_CRANK_LENGTH(6),
        SET_CRANK_TYPE(7),
        SET_SERIAL_NUMBER(8),
        SET_SETTLE_TIME(9),
        SET_NONLINEAR_VALUES(10),
        SET_CRANK_MODEL(11),
        SET_HIFI_SLOPE(12),
        SET_CRANK_ORIENTATION(13),
        GET_DAC(0x11),
        GET_SLOPE(0x12),
        GET_TEMP_SLOPE(0x13),
        GET_ANT_ID(0x14),
        GET_CRANK_LENGTH(0x15),
        GET_CRANK_TYPE(0x16),
        GET_TEMPERATURE(0x17),
        GET_SETTINGS(0x18),
        GET_SERIAL_NUMBER(0x19),
        GET_SETTLE_TIME(0x1A),
        GET_SERVICE_VERSION(0x1B),
        GET_ACCEL(0x1C),
        GET_LAST_ZERO_OFFSET(0x1D),
        GET_NONLINEAR_VALUES(0x1E),
        GET_CRANK_MODEL(0x1F),
        GET_HIFI_SLOPE(0x20),
        GET_CRANK_ORIENTATION(0x21),
        CALIBRATE_DAC(0x23),
        CALIBRATE_FORCE(0x24),
        CONFIRM_PAIRING_ACTIVE(0x25),
        SET_SLEEP(0x26),
        SET_HIGH_SPEED_MODE(0x27),
        LR_RECEPTION(0x28),
        START_LR_RECEPTION(0x29),
        GET_GYRO_ENABLED(0x2A),
        SET_GYRO_ENABLED(0x2B);

        private int code;

        StagesControlPointOpCode(int code) {
            this.code = code;
        }

        /**
         * A linear scan over values(); it returns null when no constant has the given code.
         */
        public static StagesControlPointOpCode forCode(int code) {
            for (StagesControlPointOpCode c : StagesControlPointOpCode.values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Status byte in setter acknowledgements; code 1 also serves as the pairing-confirmed marker.
     */
    public enum StagesControlPointResultCode {
        SCS_RESPONSE_NULL(0),
        SCS_RESPONSE_SUCCESS(1),
        SCS_RESPONSE_OPCODE_NOT_SUPPORTED(2),
        SCS_RESPONSE_INVALID_PARAMETER(3),
        SCS_RESPONSE_OPERATION_FAILED(4);


        private int code;

        StagesControlPointResultCode(int code) {
            this.code = code;
        }

        /**
         * A linear scan as in the opcode lookup; unknown codes return null.
         */
        public static StagesControlPointResultCode forCode(int code) {
            for (StagesControlPointResultCode c : StagesControlPointResultCode.values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }
}
