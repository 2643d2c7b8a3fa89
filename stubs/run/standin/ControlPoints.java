/*
 * Part of the stand-in power meter (see PowerMeter): its answers to the control points that the
 * library writes, each computed from the request and the meter's own state. Requests are read as
 * the library's packet classes encode them, replies written as those classes decode them.
 */
package standin;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet.CPMCPW_OpCode;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_Packet.CPMCPSR_RspCode;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartEnhancedSensorOffsetPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet.CPMCPS_OpCode;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet.CPMCPS_ZeroOffsetError;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket.GET_SETTINGS_FLAGS;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket.StagesControlPointOpCode;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket.StagesControlPointResultCode;

import stages.BikePowerTypes;

final class ControlPoints {

    /** Bluetooth SIG company id of Stages, carried by enhanced offset replies. */
    private static final int COMPANY_ID_STAGES = 442;
    /** Strain reading the DAC calibration aims at, and the ticks one DAC step moves it by. */
    private static final int DAC_TARGET_TICKS = 800, TICKS_PER_DAC_STEP = 8;

    private ControlPoints() {
    }

    /**
     * Zeroes the strain gauge: the unloaded reading becomes the stored zero. Returns false when the
     * meter is told to fail.
     */
    private static boolean calibrate(PowerMeter m) {
        if (m.calibrationFails) {
            return false;
        }
        m.lastZeroOffset = m.strainTicks;
        return true;
    }

    /** Cycling power control point (CPMCPS_Packet): crank length and (enhanced) offset compensation. */
    static final class CyclingPower implements PowerMeter.WriteHandler {
        @Override
        public void onWrite(PowerMeter m, byte[] request) {
            final Decoder in = new Decoder(request);
            final CPMCPS_OpCode op = CPMCPS_OpCode.fromCode(in.uint8());
            final PowerMeter.Out out = new PowerMeter.Out().u8(CPMCPS_OpCode.RESPONSE.getCode()).u8(op.getCode());
            switch (op) {
                case SET_CRANK_LENGTH:
                    // CPMCPSR_SetCrankLengthPacket sends tenths of a millimetre
                    m.crankLengthMm = in.uint16() / 10d;
                    out.u8(CPMCPSR_RspCode.SUCCESS.getCode());
                    break;
                case REQUEST_CRANK_LENGTH:
                    // answered in half millimetres, the current layout of CPMCPSR_GetCrankLengthPacket
                    out.u8(CPMCPSR_RspCode.SUCCESS.getCode()).u16((int) Math.round(m.crankLengthMm * 2));
                    break;
                case START_SENSOR_OFFSET_COMPENSATION:
                    if (calibrate(m)) {
                        out.u8(CPMCPSR_RspCode.SUCCESS.getCode()).u16(m.lastZeroOffset - m.factoryZeroTicks);
                    } else {
                        out.u8(CPMCPSR_RspCode.OPERATION_FAILED.getCode());
                    }
                    break;
                case START_ENHANCED_SENSOR_OFFSET_COMPENSATION:
                    if (partnerOf(m) != null) {
                        pairedOffset(m, out);
                        break;
                    }
                    if (calibrate(m)) {
                        // protocol 2: the strain ticks as uint16
                        out.u8(CPMCPSR_RspCode.SUCCESS.getCode()).u16(m.lastZeroOffset - m.factoryZeroTicks)
                                .u16(COMPANY_ID_STAGES).u8(2).u16(m.lastZeroOffset);
                    } else {
                        // manufacturer error, protocol 1: one byte naming the fault
                        out.u8(CPMCPSR_RspCode.OPERATION_FAILED.getCode()).u8(CPMCPS_ZeroOffsetError.MANUFACTURER_ERROR_FOLLOWS.getCode())
                                .u16(COMPANY_ID_STAGES).u8(1).u8(CPMCPSR_StartEnhancedSensorOffsetPacket.CPMCPSR_POSITION_ERROR);
                    }
                    break;
                default:
                    out.u8(CPMCPSR_RspCode.OPCODE_NOT_SUPPORTED.getCode());
                    break;
            }
            m.notifyValue(Type.CYC_POWER_METER_CONTROL_POINT, out.bytes());
        }
    }

    /**
     * Enhanced offset compensation of a meter paired with another that pairs back: it zeroes both
     * cranks and answers with protocol 4, the left then the right strain ticks.
     */
    private static void pairedOffset(PowerMeter m, PowerMeter.Out out) {
        final PowerMeter other = partnerOf(m);
        if (calibrate(m) && calibrate(other)) {
            final boolean left = m.crankPosition == BikePowerTypes.CrankPosition.LEFT;
            out.u8(CPMCPSR_RspCode.SUCCESS.getCode()).u16(m.lastZeroOffset - m.factoryZeroTicks)
                    .u16(COMPANY_ID_STAGES).u8(4).u16((left ? m : other).lastZeroOffset).u16((left ? other : m).lastZeroOffset);
        } else {
            out.u8(CPMCPSR_RspCode.OPERATION_FAILED.getCode()).u8(CPMCPS_ZeroOffsetError.MANUFACTURER_ERROR_FOLLOWS.getCode())
                    .u16(COMPANY_ID_STAGES).u8(1).u8(CPMCPSR_StartEnhancedSensorOffsetPacket.CPMCPSR_POSITION_ERROR);
        }
    }

    /** Vendor power control point (CPMCPW_Packet / CPMCPWR_Packet). */
    static final class VendorPower implements PowerMeter.WriteHandler {
        private static final int SUCCESS = 0x01, OPCODE_NOT_SUPPORTED = 0x02, UNSPECIFIED_ERROR = 0x03;

        @Override
        public void onWrite(PowerMeter m, byte[] request) {
            final Decoder in = new Decoder(request);
            final CPMCPW_OpCode op = CPMCPW_OpCode.fromCode(in.uint8());
            final PowerMeter.Out params = new PowerMeter.Out();
            int result = SUCCESS;
            switch (op) {
                case FACTORY_CALIBRATE:
                    params.u16(m.loadedStrainTicks());
                    break;
                case SET_SLOPE:
                    in.uint16(); // passcode
                    m.slope = in.uint16() / 500000d;
                    break;
                case SET_TEMP_SLOPE:
                    in.uint16();
                    m.tempSlope = in.sint16() / 1000d;
                    break;
                case ENABLE_ANT_RADIO:
                    m.antRadio = in.uint8() != 0;
                    break;
                case ASSIGN_DEVICE_INFO:
                    in.uint16();
                    m.antId = in.uint16();
                    m.serialNumber = in.uint32();
                    break;
                case READ_TEMPERATURE:
                    params.u8((int) Math.round(m.temperatureC));
                    break;
                case READ_CALIBRATION:
                    params.u16((int) Math.round(m.slope * 500000)).u16((int) Math.round(m.tempSlope * 1000)).u8(m.dac);
                    break;
                case READ_DEVICE_INFO:
                    params.u32(m.serialNumber).u16(m.antId);
                    break;
                case SET_DEVICE_CAPABILITIES:
                    in.uint16();
                    m.deviceCapabilities = in.uint16();
                    break;
                case READ_DEVICE_CAPABILITIES:
                    params.u16(m.deviceCapabilities);
                    break;
                case SET_PAIRED_ANT_ID:
                    in.uint8(); // channel type
                    m.pairedAntId = in.uint16();
                    break;
                case READ_PAIRED_ANT_ID:
                    params.u8(2).u16(m.pairedAntId);
                    break;
                case CONFIRM_PAIRED_DEVICE_COMMUNICATION:
                    result = partnerOf(m) != null ? SUCCESS : UNSPECIFIED_ERROR;
                    break;
                case SET_SLEEP:
                    m.notifyValue(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, reply(op, SUCCESS, params));
                    m.disconnect();
                    return;
                case SET_CRANK_LENGTH:
                    // CPMCPWR_SetCrankLengthPacket sends half millimetres
                    m.crankLengthMm = in.uint16() / 2d;
                    break;
                case READ_ACCELEROMETER: {
                    final int g = 1000;
                    final double angle = 2 * Math.PI * m.crankOrientation / 8;
                    params.u16((int) Math.round(g * Math.cos(angle))).u16((int) Math.round(g * Math.sin(angle))).u16(0);
                    break;
                }
                default:
                    result = OPCODE_NOT_SUPPORTED;
                    break;
            }
            m.notifyValue(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, reply(op, result, params));
        }

        /**
         * RESPONSE, the op code, the result and, after a success, a status byte (not for set
         * device capabilities, which CPMCPWR_Packet reads without it) and the parameters.
         */
        private static byte[] reply(CPMCPW_OpCode op, int result, PowerMeter.Out params) {
            final PowerMeter.Out out = new PowerMeter.Out().u8(CPMCPW_OpCode.RESPONSE.getCode()).u8(op.getCode()).u8(result);
            if (result == SUCCESS) {
                if (op != CPMCPW_OpCode.SET_DEVICE_CAPABILITIES) {
                    out.u8(SUCCESS);
                }
                final byte[] p = params.bytes();
                out.write(p, 0, p.length);
            }
            return out.bytes();
        }
    }

    /** Stages control point (StagesCTRLPTPacket): passkey, op code, parameters. */
    static final class Stages implements PowerMeter.WriteHandler {
        private static final int ALL_SETTINGS = 0xFF;

        @Override
        public void onWrite(PowerMeter m, byte[] request) {
            final Decoder in = new Decoder(request);
            in.uint16(); // passkey
            final StagesControlPointOpCode op = StagesControlPointOpCode.forCode(in.uint8());
            if (op == null) {
                return;
            }
            final PowerMeter.Out out = new PowerMeter.Out().u8(op.getCode());
            StagesControlPointResultCode result = StagesControlPointResultCode.SCS_RESPONSE_SUCCESS;
            switch (op) {
                case SET_DAC:
                    m.dac = in.uint8();
                    break;
                case SET_SLOPE:
                    m.slope = in.uint16() / 20000d;
                    break;
                case SET_TEMP_SLOPE:
                    m.tempSlope = in.sint16() / 3200d;
                    break;
                case SET_ANT_ID:
                    m.antId = in.uint16();
                    break;
                case SET_PAIRED_ANT_ID:
                    m.pairedAntId = in.uint16();
                    break;
                case SET_CRANK_LENGTH:
                    m.crankLengthMm = in.uint16() / 2d;
                    break;
                case SET_CRANK_TYPE:
                    m.crankPosition = BikePowerTypes.CrankPosition.fromInt(in.uint8());
                    m.crankPairing = BikePowerTypes.CrankPairing.fromInt(in.uint8());
                    m.bikeType = BikePowerTypes.BikeTypeV3.fromInt(in.uint8());
                    break;
                case SET_SERIAL_NUMBER:
                    m.serialNumber = in.uint32();
                    break;
                case SET_SETTLE_TIME:
                    m.settleTimeMs = in.uint8() * 50L;
                    break;
                case SET_NONLINEAR_VALUES:
                    m.nonlinearThreshold = in.uint16();
                    m.nonlinearUp = in.uint16();
                    m.nonlinearDown = in.uint16();
                    break;
                case SET_CRANK_MODEL:
                    m.crankModel = in.uint16();
                    break;
                case SET_HIFI_SLOPE:
                    m.slope = in.uint32() / 1e7;
                    break;
                case SET_CRANK_ORIENTATION:
                    m.crankOrientation = in.uint8();
                    break;
                case SET_GYRO_ENABLED:
                    m.gyroEnabled = in.uint8() != 0;
                    break;
                case SET_HIGH_SPEED_MODE:
                    m.setHighSpeedMode(in.uint8() != 0);
                    break;
                case CALIBRATE_DAC: {
                    // the DAC step that brings the unloaded reading nearest the target
                    final int steps = Math.round((m.strainTicks - DAC_TARGET_TICKS) / (float) TICKS_PER_DAC_STEP);
                    m.dac = Math.max(0, Math.min(255, m.dac + steps));
                    m.strainTicks -= steps * TICKS_PER_DAC_STEP;
                    // answered with the DAC it settled on, as GET_DAC is
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u8(m.dac).bytes());
                    return;
                }
                case CONFIRM_PAIRING_ACTIVE:
                    if (partnerOf(m) == null) {
                        result = StagesControlPointResultCode.SCS_RESPONSE_OPERATION_FAILED;
                    }
                    break;
                case SET_SLEEP:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u8(result.getCode()).bytes());
                    m.disconnect();
                    return;
                case GET_DAC:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u8(m.dac).bytes());
                    return;
                case GET_TEMPERATURE:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u16((int) Math.round(m.temperatureC * 100)).bytes());
                    return;
                case GET_SETTINGS:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, settings(m, in.remaining() > 0 ? in.uint8() : ALL_SETTINGS, out));
                    return;
                case GET_SERIAL_NUMBER:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u32(m.serialNumber).bytes());
                    return;
                case GET_SETTLE_TIME:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u8((int) (m.settleTimeMs / 50)).bytes());
                    return;
                case GET_LAST_ZERO_OFFSET:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u16(m.lastZeroOffset).bytes());
                    return;
                case GET_NONLINEAR_VALUES:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u16(m.nonlinearThreshold).u16(m.nonlinearUp).u16(m.nonlinearDown).bytes());
                    return;
                case GET_CRANK_MODEL:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u16(m.crankModel).bytes());
                    return;
                case GET_HIFI_SLOPE:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u32(Math.round(m.slope * 1e7)).bytes());
                    return;
                case GET_CRANK_ORIENTATION:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u8(m.crankOrientation).bytes());
                    return;
                case GET_GYRO_ENABLED:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u8(m.gyroEnabled ? 1 : 0).bytes());
                    return;
                case CALIBRATE_FORCE:
                    m.notifyValue(Type.STAGES_CONTROL_POINT, out.u16(m.loadedStrainTicks()).bytes());
                    return;
                default:
                    result = StagesControlPointResultCode.SCS_RESPONSE_OPCODE_NOT_SUPPORTED;
                    break;
            }
            m.notifyValue(Type.STAGES_CONTROL_POINT, out.u8(result.getCode()).bytes());
        }

        /** The fields the request's flags ask for, in the order of GET_SETTINGS_FLAGS. */
        private static byte[] settings(PowerMeter m, int flags, PowerMeter.Out out) {
            out.u8(flags);
            if ((flags & GET_SETTINGS_FLAGS.ANT_ID.getNumValue()) != 0) {
                out.u16(m.antId);
            }
            if ((flags & GET_SETTINGS_FLAGS.PAIRED_ANT_ID.getNumValue()) != 0) {
                out.u16(m.pairedAntId);
            }
            if ((flags & GET_SETTINGS_FLAGS.SLOPE.getNumValue()) != 0) {
                out.u16((int) Math.round(m.slope * 20000));
            }
            if ((flags & GET_SETTINGS_FLAGS.TEMP_SLOPE.getNumValue()) != 0) {
                out.u16((int) Math.round(m.tempSlope * 3200));
            }
            if ((flags & GET_SETTINGS_FLAGS.CRANK_LENGTH.getNumValue()) != 0) {
                out.u16((int) Math.round(m.crankLengthMm * 2));
            }
            if ((flags & GET_SETTINGS_FLAGS.DAC.getNumValue()) != 0) {
                out.u8(m.dac);
            }
            if ((flags & GET_SETTINGS_FLAGS.CRANK_TYPE.getNumValue()) != 0) {
                out.u8(m.crankPosition.val).u8(m.crankPairing.val).u8(m.bikeType.val);
            }
            if ((flags & GET_SETTINGS_FLAGS.SERVICE_VERSION.getNumValue()) != 0) {
                out.u8(m.serviceVersion);
            }
            return out.bytes();
        }
    }

    /** The other running meter whose ANT id this meter is paired with, if it pairs back. */
    private static PowerMeter partnerOf(PowerMeter m) {
        for (PowerMeter other : PowerMeter.all()) {
            if (other != m && other.antId == m.pairedAntId && other.pairedAntId == m.antId) {
                return other;
            }
        }
        return null;
    }
}
