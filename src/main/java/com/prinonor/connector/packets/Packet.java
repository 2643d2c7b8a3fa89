/*
 * Decodes raw Bluetooth LE characteristic payloads into typed packet objects, and serves as their
 * common base. Each packet carries a fixed Type tag and the moment it was created, kept both as
 * epoch milliseconds and as a TimeInstant. The static create method picks the subclass or subclass
 * factory for a characteristic type and hands it a Decoder over the bytes. Cycling power
 * measurement data must go through create_CPMM_Packet instead. Callers must check for null, which
 * create returns for empty input, unsupported types and exceptions thrown while decoding.
 */
package com.prinonor.connector.packets;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.batt.BatteryLevelPacket;
import com.prinonor.connector.packets.batt.LevelStatePacket;
import com.prinonor.connector.packets.batt.PowerStatePacket;
import com.prinonor.connector.packets.cpm.CyclingPowerFeaturePacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet;
import com.prinonor.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.prinonor.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;
import com.prinonor.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.prinonor.connector.packets.device.FirmwareRevisionPacket;
import com.prinonor.connector.packets.device.HardwareRevisionPacket;
import com.prinonor.connector.packets.device.ManufacturerNamePacket;
import com.prinonor.connector.packets.device.ModelNumberPacket;
import com.prinonor.connector.packets.device.SerialNumberPacket;
import com.prinonor.connector.packets.device.SoftwareRevisionPacket;
import com.prinonor.connector.packets.device.SystemIdPacket;
import com.prinonor.connector.packets.dfu.DFUCP_Packet;
import com.prinonor.connector.packets.fd.FD_Packet;
import com.prinonor.connector.packets.firmware.FCP_Packet;
import com.prinonor.connector.packets.general.AppearencePacket;
import com.prinonor.connector.packets.general.DeviceNamePacket;
import com.prinonor.connector.packets.general.PeriphPrefConnParamPacket;
import com.prinonor.connector.packets.general.SensorLocationPacket;
import com.prinonor.connector.packets.hrm.HRM_Packet;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;
import com.prinonor.connector.packets.stages.StagesHighSpeedPacket;
import com.prinonor.connector.packets.wccp.WCCP_Packet;
import com.prinonor.connector.util.Convert;

public abstract class Packet {
    private final static Logger L = new Logger("Packet");
    /**
     * Set once by the subclass constructor; getType and isType read it, and it is never changed
     * afterwards.
     */
    private final Type mType;
    /**
     * Holds the same instant as mTime: the TimeInstant is always derived from this value in both
     * constructors, so the two cannot disagree.
     */
    private final long mTimeMs;
    private final TimeInstant mTime;

    /**
     * Stamps the packet with the wall-clock time of construction, which for decoded packets is
     * when the bytes were parsed, not when the device sent them.
     */
    protected Packet(final Type type) {
        mType = type;
        mTimeMs = System.currentTimeMillis();
        mTime = TimeInstant.fromMs(mTimeMs);
    }

    /**
     * For a caller that already has a timestamp; time is taken as epoch milliseconds, since it is
     * passed straight to TimeInstant.fromMs.
     */
    protected Packet(final Type type, final long time) {
        mType = type;
        mTimeMs = time;
        mTime = TimeInstant.fromMs(mTimeMs);
    }

    public TimeInstant getTime() {
        return mTime;
    }

    public long getTimeMs() {
        return mTimeMs;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Enum constants are singletons, so identity comparison is enough; a null argument gives false
     * because mType is never null here unless a subclass passed null.
     */
    public boolean isType(final Type t) {
        return getType() == t;
    }

    /**
     * Dedicated entry point for CYC_POWER_METER_MEASUREMENT, which create rejects; it always
     * builds a CPMMS_Packet, returned as its CPMM_Packet type.
     */
    public static CPMM_Packet create_CPMM_Packet(final byte[] data) {
        // CYC_POWER_METER_MEASUREMENT
        if (data == null || data.length == 0) {
            L.e("create_CPMM_Packet CYC_POWER_METER_MEASUREMENT null/empty data");
            return null;
        }
        // Unlike create, nothing here catches exceptions, so a decoding failure in the
        // CPMMS_Packet constructor reaches the caller.
        final Decoder dec = new Decoder(data);
        return new CPMMS_Packet(dec);
    }

    public static Packet create(final BTLECharacteristic.Type type, final byte[] data) {
        // The guard runs before the Decoder is built, so a zero-length payload yields null rather
        // than a packet with no fields.
        if (data == null || data.length == 0) {
            L.e("create", type, "null/empty data");
            return null;
        }
        final Decoder dec = new Decoder(data);
        try {
            // Most cases pass the Decoder to a constructor that reads its fields from it; the
            // cases calling a static create or decode let that factory choose the concrete packet,
            // for example by an op code in the payload.
            switch (type) {
                case GENERAL_APPEARANCE:
                    return new AppearencePacket(dec);
                case BATTERY_LEVEL:
                    return new BatteryLevelPacket(dec);
                case CYC_POWER_METER_CONTROL_POINT:
                    return CPMCPS_Packet.create(dec);
                case CYC_POWER_METER_MEASUREMENT:
                    // AssertionError is an Error, not an Exception, so the catch below does not
                    // absorb it; asking create for this type throws to the caller instead of
                    // returning null.
                    throw new AssertionError("Wrong function, use create_CPMM_Packet");
                case CYC_POWER_METER_FEATURE:
                    // This packet and HRM_Packet take the raw byte array instead of the Decoder,
                    // so they parse from the start of the data themselves.
                    return new CyclingPowerFeaturePacket(data);
                case CYC_SPEED_CADENCE_MEASUREMENT:
                    return new CSCM_Packet(dec);
                case GENERAL_DEVICE_NAME:
                    return new DeviceNamePacket(dec);
                case FIRMWARE_CONTROL_POINT:
                    return FCP_Packet.create(dec);
                case DEVICE_FIRMWARE_REV:
                    return new FirmwareRevisionPacket(dec);
                case DEVICE_HARDWARE_REV:
                    return new HardwareRevisionPacket(dec);
                case HEARTRATE_MEASUREMENT:
                    return new HRM_Packet(data);
                case BATTERY_LEVEL_STATE:
                    return new LevelStatePacket(dec);
                case DEVICE_MANUFACTURER_NAME:
                    return new ManufacturerNamePacket(dec);
                case DEVICE_MODEL_NUMBER:
                    return new ModelNumberPacket(dec);
                case BATTERY_POWER_STATE:
                    return new PowerStatePacket(dec);
                case DEVICE_SERIAL_NUMBER:
                    return new SerialNumberPacket(dec);
                case DEVICE_SOFTWARE_REV:
                    return new SoftwareRevisionPacket(dec);
                case DEVICE_SYSTEM_ID:
                    return new SystemIdPacket(dec);
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    return CPMCPW_Packet.decode(dec);
                case FIRMWARE_DEBUG:
                    return new FD_Packet(dec);
                case NORDIC_DFU_CONTROL_POINT:
                    return DFUCP_Packet.create(dec);
                case WAHOO_CONNECTION_CONTROL_POINT:
                    return WCCP_Packet.create(dec);
                case STAGES_HIGH_SPEED:
                    return new StagesHighSpeedPacket(dec);
                case STAGES_CONTROL_POINT:
                    return new StagesCTRLPTPacket(dec);
                case SENSOR_LOCATION:
                    return SensorLocationPacket.decode(dec);
                case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
                    return PeriphPrefConnParamPacket.decode(dec);
                // These characteristic types are recognised but have no packet class; they are
                // logged and give null, the same result a caller sees for bad data.
                case ALERT_NOTIFICATION_CONTROL_POINT:
                case CURRENT_TIME:
                case CYC_SPEED_CADENCE_CONTROL_POINT:
                case CYC_SPEED_CADENCE_FEATURE:
                case CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT:
                case DEVICE_PNP_ID:
                case DEVICE_REGULATORY_CERT_DATA_LIST:
                case GENERAL_PERIPHERAL_PRIVACY_FLAG:
                case GENERAL_RECONNECTION_ADDRESS:
                case GENERIC_SERVICE_CHANGED:
                case HEARTRATE_BODY_SENSOR_LOCATION:
                case LINKLOSS_ALERT_LEVEL:
                case LOCAL_TIME_INFORMATION:
                case NEW_ALERT:
                case NORDIC_DFU_PACKET:
                case SUPPORTED_NEW_ALERT_CATEGORY:
                case SUPPORTED_UNREAD_ALERT_CATEGORY:
                case TX_POWER_LEVEL:
                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                    L.e("create packet not supported", type);
                    return null;
                // Reached only for a BTLECharacteristic.Type constant not named in any case above,
                // and like the measurement case it throws past the catch.
                default:
                    throw new AssertionError(type.name());
            }
        } catch (final Exception ex) {
            L.e("create", type, ex.getMessage(), Convert.bytesToHexString(data));
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Tags each packet subclass instance; a constant here does not imply that create can produce
     * it, since many are built by other code or by the factories above.
     */
    public enum Type {
        AppearencePacket, BatteryLevelPacket, CPMM_StandardPacket, CPMM_WahooPacket, CSCM_Packet, DataTransferControlPointPacket, DeviceNamePacket, DFUCP_ReceiptNotificationPacket, DFUCP_RequestProductIdPacket, DFUCPR_InitDfuParamsPacket, DFUCPR_RecieveFirmwareImagePacket, DFUCPR_ReportReceivedSizePacket, DFUCPR_StartDfuPacket, DFUCPR_ValidateFirmwarePacket, DisplayControlPointPacket, FCP_PacketResponsePacket, FCP_ReadDeviceInfoPacket, FCP_SelfTestInfoPacket, FCPR_BootloadVersionPacket, FCPR_DisableDebugPacket, FCPR_DisableJTAGPacket, FCPR_EnableDebugPacket, FCPR_EnableJTAGPacket, FCPR_EndTransferPacket, FCPR_GoToNordicDfuModePacket, FCPR_InitDataTansferPacket, FCPR_ReadDeviceInfoPacket, FCPR_SelfTestCommandPacket, FirmwareControlPointPacket, FirmwareRevisionPacket, HardwareRevisionPacket, HRM_Packet, CrankSpeedPacket, LevelStatePacket, ManufacturerNamePacket, ModelNumberPacket, PowerStatePacket, SerialNumberPacket, SoftwareRevisionPacket, SystemIdPacket, FD_Packet, CyclingPowerFeaturePacket, CyclingPowerSensorLocationPacket, CyclingPowerVectorPacket, CPMCPWR_AssignDeviceInfoPacket, CPMCPWR_FactoryCalibratePacket, CPMCPWR_ReadAccelerometerPacket, CPMCPWR_ReadModePacket, CPMCPWR_ReadTemperaturePacket, CPMCPWR_SetCrankLengthPacket, CPMCPWR_SetSlopePacket, CPMCPWR_SetModeStdPacket, CPMCPWR_SetTempSlopePacket, CPMCPWR_TestOpPacket, CPMCPW_SetSleepPacket, DTCPR_InitDataTransferPacket, DTCPR_EndTransferPacket, DTCP_PacketResponsePacket, CPMCPWR_EnableAntRadioPacket, CPMCPWR_ReadCalibrationPacket, CPMCPWR_ReadDeviceInfoPacket, CPMCPSR_StartSensorOffsetPacket, CPMCPSR_StartEnhancedSensorOffsetPacket, CPMCPSR_SetCrankLengthPacket, CPMCPSR_GetCrankLengthPacket, CPMCPWR_ReadDeviceCapabilitiesPacket, CPMCPWR_SetDeviceCapabilitiesPacket, CPMCPWR_ReadPairedAntIdPacket, CPMCPWR_SetPairedAntIdPacket, CPMCPWR_ConfirmPairedDeviceCommunicationPacket, CPMCPSR_SetChainLengthPacket, CPMCPSR_GetSupportedSensorLocationsPacket, CPMCPSR_SetChainWeightPacket, CPMCPSR_SetSensorLocationPacket, CPMCPSR_SetSpanLengthPacket, RSCM_Packet, WCCPR_ConnectionInitPacket, WCCPR_ConnectionAppNamePacket, WCCPR_ConnectionAppUuidPacket, WCCPR_ConnectionConfirmPacket, WCCPR_ConnectionDeviceNamePacket, WCCP_ConnectionConfirmPacket, CPMCPWR_ReadAcceleromoterPacket, FCP_RebootPacket, FCP_DataPacket, DFUCP_ExitDfuPacket, DFUCP_ActivateAndResetPacket, DFU_DataPacket, FCP_GoToNordicModePacket, DTCP_DeleteConfigPacket, DTCP_ElementUpdatePacket, DTCPR_DataPacket, DFU_SizePacket, WCCP_PingPacket, WCCP_ShutdownPacket, DWE_Packet, BCompCfgPacket, BShareAuthDataPacket, BDeleteShareSitePacket, BAllowWifiPacket, BGetShareSiteAuthStatusPacket, BWorkoutStatusPacket, BWorkoutDataPacket, BStartTransferPacket, BStopTransferPacket, BWorkoutSamplePacket, BWorkoutShareStatusPacket, BNotifEventPacket, BBoltCfgPacket, BSensorCfgPacket, BDisplayCfgPacket, BStartDiscoveryPacket, BStopDiscoveryPacket, BSensorStatusPacket, BPairSensorPacket, BSensorManagerStatusPacket, GCMeasurementPacket, GCTypePacket, GCStatePacket, GCStateNamePacket, GCProgramNamePacket, GCSensorMeasurementInputPacket, SensorLocationPacket, CPMCPW_SetStdModePacket, BUnknownOpCodePacket, DCPR_NotificationDisplayPacket, AncsCommand, SCS_ControlPointPacket, SCS_HighSpeedPacket, PeriphPrefConnParamPacket;
    }
}
