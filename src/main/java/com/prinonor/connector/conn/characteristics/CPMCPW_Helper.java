/*
 * Drives a bike-trainer and power-meter control point. Each send method encodes a request packet
 * and writes it through executeWriteCommand. The device's replies come back through processPacket,
 * which branches on the packet type. Successful read replies are cached in the MustLock holder so
 * the get methods can return the latest values. Set requests record a pending value that the
 * matching reply later confirms. Every access to that holder happens while holding its monitor,
 * and listener callbacks are posted to mCallbackHandler instead of being run inline.
 */
package com.prinonor.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinonor.common.datatypes.Distance;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.BikeTrainer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.StagesCrankLength;
import com.prinonor.connector.capabilities.stages.StagesPower;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_AssignDeviceInfoPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ConfirmPairedDeviceCommunicationPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_EnableAntRadioPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_FactoryCalibratePacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadAcceleromoterPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadCalibrationPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadPairedAntIdPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTemperaturePacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetCrankLengthPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetDeviceCapabilitiesPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetPairedAntIdPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetSlopePacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTempSlopePacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPW_SetSleepPacket;
import com.prinonor.connector.packets.device.SerialNumberPacket;
import com.prinonor.connector.util.PendingValue;

import java.util.concurrent.CopyOnWriteArraySet;

import stages.DeviceCapabilities;

/**
 * One helper implements three capability interfaces over the same characteristic. BikeTrainer
 * listeners receive most replies; StagesCrankLength listeners receive only the set-crank-length
 * reply.
 */
public class CPMCPW_Helper extends ControlPointHelper
        implements BikeTrainer,
        StagesCrankLength,
        StagesPower {
    private static final Logger L = new Logger("CPMCPW_Helper");

    /**
     * Passcode passed to the assign-device-info, factory-calibrate, read-calibration,
     * read/set-device-capabilities, read-device-info, set-slope and set-temp-slope requests. The
     * ANT radio, accelerometer, paired ANT id, temperature, crank length and sleep requests are
     * encoded without it.
     */
    private static final int WCPMCP_CALIBRATION_PASSCODE = 0xFCEC;

    /**
     * Copy-on-write sets let the posted callback loops iterate a snapshot while other threads add
     * or remove listeners, and a listener added twice is held once.
     */
    private final CopyOnWriteArraySet<BikeTrainer.Listener> mBikeTrainerListeners = new CopyOnWriteArraySet<BikeTrainer.Listener>();
    private final CopyOnWriteArraySet<com.prinonor.connector.capabilities.StagesCrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<com.prinonor.connector.capabilities.StagesCrankLength.Listener>();

    /**
     * Single holder whose monitor guards all cached replies and pending values; every read or
     * write of its fields in this class happens inside synchronized (ML).
     */
    private final MustLock ML = new MustLock();
    private final SharedPreferences mPrefs;
    private final Context mContext;

    /**
     * Observer and characteristic type go to ControlPointHelper; the preferences file is opened
     * here in private mode, so the Context must not be null.
     */
    public CPMCPW_Helper(final Observer observer, final BTLECharacteristic.Type type, Context context) {
        super(observer, type);
        mContext = context;
        mPrefs = context.getSharedPreferences("CPMCPW_Helper-KickrCalibration", Context.MODE_PRIVATE);
    }

    @Override
    public void addListener(final BikeTrainer.Listener listener) {
        // The set is already thread-safe, and the lock here also orders the add against
        // processPacket, which runs under the same monitor.
        synchronized (ML) {
            mBikeTrainerListeners.add(listener);
        }
    }

    @Override
    public void addListener(com.prinonor.connector.capabilities.StagesCrankLength.Listener listener) {
        // Added without taking ML; the copy-on-write set alone makes this safe against the posted
        // crank-length callback loop.
        mCrankLengthListeners.add(listener);
    }

    @Override
    public boolean sendSetCrankLength(Distance length) {
        L.d("sendSetCrankLength", length);
        // The crank length is sent in millimetres. It is recorded as pending only if the write
        // itself succeeded, so a failed write leaves the previous confirmed value untouched.
        // Holding ML keeps processPacket from confirming the reply before the pending value is set.
        synchronized (ML) {
            final boolean success = executeWriteCommand(CPMCPWR_SetCrankLengthPacket.encodeRequest(length.asMillimeters()), Packet.Type.CPMCPWR_SetCrankLengthPacket).success();
            if (success) {
                ML.crankLength.pending(length);
            }
            return success;
        }
    }

    @Override
    public Distance getCrankLength() {
        return null;
    }

    @Override
    public boolean sendGetCrankLength() {
        return false;
    }

    /**
     * Returns the outcome of the write alone; processPacket has no case for a sleep reply, so
     * nothing is cached or reported afterwards.
     */
    @Override
    public boolean setSleep() {
        return executeWriteCommand(CPMCPW_SetSleepPacket.encodeRequest(), Packet.Type.CPMCPW_SetSleepPacket).success();
    }

    @Override
    public BikeTrainer.AccelerometerInfo getAccelerometerInfo() {
        // Returns the cached reply packet itself, which is null until a read succeeds; a failed
        // read leaves the earlier packet in place.
        synchronized (ML) {
            return ML.readAccelerometerPacket;
        }
    }

    @Override
    public BikeTrainer.CalibrationInfo getCalibrationInfo() {
        synchronized (ML) {
            return ML.readCalibrationPacket;
        }
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities() {
        // Never returns null: before any successful read the caller gets a freshly built default
        // DeviceCapabilities and an error is logged.
        synchronized (ML) {
            if (ML.readDeviceCapabilitiesPacket != null) {
                return ML.readDeviceCapabilitiesPacket.getDeviceCapabilities();
            } else {
                L.e("could not get device capabilities; packet is null");
                return new DeviceCapabilities();
            }
        }
    }

    @Override
    public BikeTrainer.DeviceInfo getDeviceInfo() {
        synchronized (ML) {
            return ML.readDeviceInfoPacket;
        }
    }

    /**
     * Returns the strain ticks of the last successful factory-calibrate reply, or
     * Integer.MIN_VALUE (-2147483648) if none has arrived.
     */
    @Override
    public int getFactoryCalibrateStrainTicks() {
        synchronized (ML) {
            if (ML.factoryCalibratePacket != null) {
                return ML.factoryCalibratePacket.getStrainTicks();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * The slope becomes confirmed only through the SetSlope reply case. Until then the result is
     * Float.MIN_VALUE, the smallest positive float (about 1.4e-45), so callers must compare with
     * it exactly rather than test for a negative value.
     */
    public float getSlope() {
        synchronized (ML) {
            if (ML.slope.isConfirmed()) {
                return ML.slope.getConfirmed().floatValue();
            } else {
                return Float.MIN_VALUE;
            }
        }
    }

    /**
     * Reads the temperature from the cached reply packet, so it reflects the last successful read;
     * before any, it returns Integer.MIN_VALUE.
     */
    @Override
    public int getTemperature() {
        synchronized (ML) {
            if (ML.readTemperaturePacket != null) {
                return ML.readTemperaturePacket.getTemperature();
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Same rule as getSlope: Float.MIN_VALUE until a SetTempSlope reply has confirmed the pending
     * value.
     */
    public float getTempSlope() {
        synchronized (ML) {
            if (ML.tempSlope.isConfirmed()) {
                return ML.tempSlope.getConfirmed().floatValue();
            } else {
                return Float.MIN_VALUE;
            }
        }
    }

    @Override
    protected void onDeviceConnected() {
        // The superclass runs first, then capabilities are registered for this product.
        super.onDeviceConnected();

        // BikeTrainer is registered for every product type.
        registerCapability(Capability.CapabilityType.BikeTrainer);

        final ProductType type = getObserver().getProductType();
        // Only one branch applies: a Kickr or KINETIC_IN_RIDE product gets BikeTrainer, Kickr and
        // SpinDown, while a Stages product gets BikeTrainer and StagesCrankLength. Any other type
        // keeps only BikeTrainer.
        if (type.isKickr() || type == ProductType.KINETIC_IN_RIDE) {
            registerCapability(Capability.CapabilityType.Kickr);
            registerCapability(Capability.CapabilityType.SpinDown);
        } else if (type.isStages()) {
            registerCapability(Capability.CapabilityType.StagesCrankLength);
        }
    }

    /**
     * Runs entirely under ML, so caching a reply or confirming a pending value cannot interleave
     * with a set method that is recording that value. Listeners still run outside the lock because
     * the notify methods only post work.
     */
    @Override
    public void processPacket(final Packet packet) {
        synchronized (ML) {
            // Each case casts to the concrete class that matches getType. Types with no case,
            // including a sleep reply, pass through without effect because there is no default
            // branch.
            switch (packet.getType()) {

                case CPMCPWR_EnableAntRadioPacket: {
                    final CPMCPWR_EnableAntRadioPacket enableAntRadioResponse = (CPMCPWR_EnableAntRadioPacket) packet;
                    notifyEnableAntRadioResponse(enableAntRadioResponse.success());
                }
                break;

                case CPMCPWR_ConfirmPairedDeviceCommunicationPacket: {
                    final CPMCPWR_ConfirmPairedDeviceCommunicationPacket communication = (CPMCPWR_ConfirmPairedDeviceCommunicationPacket) packet;
                    // The pending paired id is confirmed before the reply's success flag is read,
                    // and only the flag is passed on to listeners.
                    ML.pairedAntId.confirm();
                    notifyConfirmPairedDeviceConnectionResponse(communication.success());
                }
                break;

                case CPMCPWR_ReadCalibrationPacket: {
                    final CPMCPWR_ReadCalibrationPacket readCalibrationResponse = (CPMCPWR_ReadCalibrationPacket) packet;
                    // Read replies are cached only on success, so the getters keep returning the
                    // last good reply after a failed read; listeners get null instead of the
                    // packet.
                    if (readCalibrationResponse.success()) {
                        ML.readCalibrationPacket = readCalibrationResponse;
                        notifyReadCalibrationResponse(true, readCalibrationResponse);
                    } else {
                        notifyReadCalibrationResponse(false, null);
                    }
                }
                break;

                case CPMCPWR_ReadDeviceInfoPacket: {
                    final CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
                    if (readDeviceInfoPacket.success()) {
                        ML.readDeviceInfoPacket = readDeviceInfoPacket;
                        notifyReadDeviceInfoResponse(true, readDeviceInfoPacket);
                    } else {
                        notifyReadDeviceInfoResponse(false, null);
                    }
                }
                break;

                case CPMCPWR_ReadDeviceCapabilitiesPacket: {
                    final CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
                    // A successful reply is cached and its capabilities are passed on, which
                    // getDeviceCapabilities then returns.
                    if (readDeviceCapabilitiesPacket.success()) {
                        ML.readDeviceCapabilitiesPacket = readDeviceCapabilitiesPacket;
                        notifyReadDeviceCapabilitiesResponse(true, readDeviceCapabilitiesPacket.getDeviceCapabilities());
                    } else {
                        L.e("could not read device capabilities response");
                        // Failure is reported with a DeviceCapabilities built from -1 instead of
                        // null, so listeners always receive an object.
                        notifyReadDeviceCapabilitiesResponse(false, new DeviceCapabilities(-1));
                    }
                }
                break;

                case CPMCPWR_SetDeviceCapabilitiesPacket: {
                    final CPMCPWR_SetDeviceCapabilitiesPacket setDeviceCapabilitiesPacket = (CPMCPWR_SetDeviceCapabilitiesPacket) packet;
                    if (setDeviceCapabilitiesPacket.success()) {
                        // Confirms the bitmap stored as pending by sendSetDeviceCapabilities; for
                        // example, after sendSetDeviceCapabilities(5), listeners receive the
                        // DeviceCapabilities built from 5.
                        ML.deviceCapabilities.confirm();
                        notifySetDeviceCapabilitiesResponse(true, ML.deviceCapabilities.getConfirmed());
                    } else {
                        L.e("could not set device capabilities");
                        notifySetDeviceCapabilitiesResponse(false, new DeviceCapabilities(-1));
                    }
                }
                break;

                case CPMCPWR_ReadPairedAntIdPacket: {
                    final CPMCPWR_ReadPairedAntIdPacket readPairedAntIdPacket = (CPMCPWR_ReadPairedAntIdPacket) packet;
                    if (readPairedAntIdPacket.success()) {
                        ML.readPairedAntIdPacket = readPairedAntIdPacket;
                        notifyReadPairedAntIdResponse(true, readPairedAntIdPacket.getPairedAntId());
                    } else {
                        // On failure listeners get Integer.MIN_VALUE in place of an id, the same
                        // marker the other integer replies use.
                        notifyReadPairedAntIdResponse(false, Integer.MIN_VALUE);
                    }
                }
                break;

                case CPMCPWR_SetPairedAntIdPacket: {
                    final CPMCPWR_SetPairedAntIdPacket setPairedAntIdResponsePacket = (CPMCPWR_SetPairedAntIdPacket) packet;
                    // The pending id is confirmed whatever the reply says, and the confirmed value
                    // is reported together with the reply's success flag.
                    ML.pairedAntId.confirm();
                    notifySetPairedAntIdResponse(setPairedAntIdResponsePacket.success(), ML.pairedAntId.getConfirmed());
                }
                break;

                case CPMCPWR_ReadTemperaturePacket: {
                    final CPMCPWR_ReadTemperaturePacket readTemperatureResultPacket = (CPMCPWR_ReadTemperaturePacket) packet;
                    if (readTemperatureResultPacket.success()) {
                        ML.readTemperaturePacket = readTemperatureResultPacket;
                        notifyReadTemperatureResponse(true, readTemperatureResultPacket.getTemperature());
                    } else {
                        notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
                    }
                }
                break;

                // The type constant and the packet class are spelled differently here; the cast
                // relies on this type constant mapping to CPMCPWR_ReadAcceleromoterPacket.
                case CPMCPWR_ReadAccelerometerPacket: {
                    final CPMCPWR_ReadAcceleromoterPacket readAccelerometerResultPacket = (CPMCPWR_ReadAcceleromoterPacket) packet;
                    if (readAccelerometerResultPacket.success()) {
                        ML.readAccelerometerPacket = readAccelerometerResultPacket;
                        notifyReadAccelerometerResponse(true, readAccelerometerResultPacket);
                    } else {
                        notifyReadAccelerometerResponse(false, null);
                    }
                }
                break;

                case CPMCPWR_SetTempSlopePacket: {
                    final CPMCPWR_SetTempSlopePacket setTempSlopePacket = (CPMCPWR_SetTempSlopePacket) packet;
                    // Confirming here is what lets getTempSlope return the value; listeners are
                    // not called, because notifySetTempSlopeResponse only logs.
                    ML.tempSlope.confirm();
                    notifySetTempSlopeResponse(setTempSlopePacket.success());
                }
                break;

                case CPMCPWR_SetSlopePacket: {
                    final CPMCPWR_SetSlopePacket setSlopePacket = (CPMCPWR_SetSlopePacket) packet;
                    // Confirming here is what lets getSlope return the value; the reply is
                    // otherwise only logged.
                    ML.slope.confirm();
                    notifySetSlopeResponse(setSlopePacket.success());
                }
                break;

                case CPMCPWR_AssignDeviceInfoPacket: {
                    final CPMCPWR_AssignDeviceInfoPacket packetResponse = (CPMCPWR_AssignDeviceInfoPacket) packet;
                    // Nothing is cached for this reply; it is logged only.
                    notifyAssignDeviceInfoResponse(packetResponse.success());
                }
                break;

                case CPMCPWR_SetCrankLengthPacket: {
                    final CPMCPWR_SetCrankLengthPacket setCrankLengthPacket = (CPMCPWR_SetCrankLengthPacket) packet;
                    // Confirms the length recorded by sendSetCrankLength and reports it to the
                    // StagesCrankLength listeners, not the BikeTrainer ones.
                    ML.crankLength.confirm();
                    notifySetCrankLengthResponse(setCrankLengthPacket.success(), ML.crankLength.getConfirmed());
                }
                break;

                case CPMCPWR_FactoryCalibratePacket: {
                    final CPMCPWR_FactoryCalibratePacket factoryCalibratePacket = (CPMCPWR_FactoryCalibratePacket) packet;
                    // On success the packet is cached so getFactoryCalibrateStrainTicks can return
                    // its ticks afterwards.
                    if (factoryCalibratePacket.success()) {
                        ML.factoryCalibratePacket = factoryCalibratePacket;
                        notifyFactoryCalibrateResponse(true, factoryCalibratePacket.getStrainTicks());
                    } else {
                        notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
                    }
                }
                break;

                case SerialNumberPacket: {
                    // The serial number packet is stored under the lock, and no listener is
                    // notified.
                    ML.serialNumberPacket = (SerialNumberPacket) packet;
                }
                break;
            }
        } //synch
    }

    @Override
    public void removeListener(final BikeTrainer.Listener listener) {
        // Removal is guarded by the same monitor as addListener, so it cannot interleave with
        // processPacket.
        synchronized (ML) {
            mBikeTrainerListeners.remove(listener);
        }
    }

    @Override
    public void removeListener(com.prinonor.connector.capabilities.StagesCrankLength.Listener listener) {
        // Removing a listener does not cancel callbacks already posted; a removed listener is
        // skipped only if the posted loop has not yet begun iterating.
        mCrankLengthListeners.remove(listener);
    }

    /**
     * Sends the passcode with the ANT device and serial numbers; the write result is discarded,
     * and the reply is only logged by processPacket.
     */
    public void sendAssignDeviceInfo(final int ANTDeviceNumber, final long ANTSerialNumber) {
        L.i("sendAssignDeviceInfo", ANTDeviceNumber, ANTSerialNumber);
        executeWriteCommand(CPMCPWR_AssignDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, ANTDeviceNumber, ANTSerialNumber), Packet.Type.CPMCPWR_AssignDeviceInfoPacket);
    }

    public void sendEnableAntRadio(final boolean enable) {
        L.i("sendEnableAntRadio", enable);
        // The enable flag is the only payload. The reply is logged and is not cached.
        executeWriteCommand(CPMCPWR_EnableAntRadioPacket.encodeRequest(enable), Packet.Type.CPMCPWR_EnableAntRadioPacket);
    }

    public void sendFactoryCalibrateRequest(final byte PowerStandardLvl) {
        L.i("sendFactoryCalibrateRequest", PowerStandardLvl);
        // The power standard level byte goes after the passcode; a successful reply caches the
        // strain ticks read by getFactoryCalibrateStrainTicks.
        executeWriteCommand(CPMCPWR_FactoryCalibratePacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, PowerStandardLvl), Packet.Type.CPMCPWR_FactoryCalibratePacket);
    }

    @Override
    public void sendGetAccelerometerInfo() {
        L.i("sendGetAccelerometerInfo");
        // The request carries no payload. A successful reply replaces the cached packet returned
        // by getAccelerometerInfo and goes to BikeTrainer listeners.
        executeWriteCommand(CPMCPWR_ReadAcceleromoterPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
    }

    @Override
    public void sendGetCalibrationInfo() {
        L.i("sendGetCalibrationInfo");
        // Results arrive asynchronously through processPacket; this method returns before the
        // reply and reports nothing about the write.
        executeWriteCommand(CPMCPWR_ReadCalibrationPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE), Packet.Type.CPMCPWR_ReadCalibrationPacket);
    }

    @Override
    public void sendGetDeviceCapabilities() {
        L.i("sendGetDeviceCapabilities");
        // A successful reply is cached for getDeviceCapabilities and reported to BikeTrainer
        // listeners.
        executeWriteCommand(CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE), Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
    }

    @Override
    public boolean sendSetDeviceCapabilities(int bitmap) {
        L.d("sendSetDeviceCapabilities", bitmap);
        // The bitmap is sent as-is and is also kept as the pending DeviceCapabilities, which the
        // response case then confirms.
        // Holding ML keeps processPacket from confirming the reply before the pending value is set.
        synchronized (ML) {
            final boolean success = executeWriteCommand(CPMCPWR_SetDeviceCapabilitiesPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, bitmap), Packet.Type.CPMCPWR_SetDeviceCapabilitiesPacket).success();
            L.d("set ok " + success);
            if (success) {
                ML.deviceCapabilities.pending(new DeviceCapabilities(bitmap));
            }
            return success;
        }
    }

    @Override
    public void sendGetDeviceInfo() {
        L.i("sendGetDeviceInfo");
        // A successful reply becomes the packet returned by getDeviceInfo.
        executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE), Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
    }

    @Override
    public void sendGetPairedAntId() {
        L.i("sendGetPairedAntId");
        // The read reply is cached and its id is reported to listeners; it does not touch the
        // pending paired id that the set and confirm paths use.
        executeWriteCommand(CPMCPWR_ReadPairedAntIdPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadPairedAntIdPacket);
    }

    @Override
    public boolean sendSetPairedAntId(int pairedAntId) {
        L.i("sendSetPairedAntId");
        // The id becomes pending only after a successful write. The SetPairedAntId response case
        // confirms it and reports it to listeners.
        // Holding ML keeps processPacket from confirming the reply before the pending value is set.
        synchronized (ML) {
            final boolean success = executeWriteCommand(CPMCPWR_SetPairedAntIdPacket.encodeRequest(pairedAntId), Packet.Type.CPMCPWR_SetPairedAntIdPacket).success();
            if (success) {
                ML.pairedAntId.pending(pairedAntId);
            }
            return success;
        }
    }

    @Override
    public boolean sendConfirmPairedDeviceConnection() {
        L.i("confirmPairedDeviceConnection");
        // The write runs without holding ML; the lock is taken only afterwards to confirm the
        // pending id.
        final boolean success = executeWriteCommand(CPMCPWR_ConfirmPairedDeviceCommunicationPacket.encodeRequest(), Packet.Type.CPMCPWR_ConfirmPairedDeviceCommunicationPacket).success();
        if (success) {
            synchronized (ML) {
                // The id is confirmed as soon as the write succeeds, and the confirm-communication
                // reply case confirms it again when it arrives.
                ML.pairedAntId.confirm();
            }
        }
        return success;
    }

    @Override
    public void sendGetTemperature() {
        L.i("sendGetTemperature");
        // The result surfaces only through getTemperature and the temperature listener callback
        // once the reply arrives.
        executeWriteCommand(CPMCPWR_ReadTemperaturePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadTemperaturePacket);
    }

    /**
     * Unlike the boolean set methods, this one returns nothing, and it records the pending slope
     * after the write call whatever that call returned. The SetSlope reply case then confirms it.
     */
    public void sendSetSlope(final float slope) {
        L.i("sendSetSlope", slope);
        executeWriteCommand(CPMCPWR_SetSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE), Packet.Type.CPMCPWR_SetSlopePacket);
        synchronized (ML) {
            ML.slope.pending(slope);
        }
    }

    /**
     * Follows the same order as sendSetSlope: write first, then record the pending value under ML
     * for the SetTempSlope reply to confirm.
     */
    public void sendSetTempSlope(final float slope) {
        L.i("sendSetTempSlope", slope);
        executeWriteCommand(CPMCPWR_SetTempSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE), Packet.Type.CPMCPWR_SetTempSlopePacket);
        synchronized (ML) {
            ML.tempSlope.pending(slope);
        }
    }

    @Override
    protected void clearListeners() {
        // Both sets are emptied; a callback already posted iterates the set when it runs, so after
        // clearing it reaches no listener.
        mBikeTrainerListeners.clear();
        mCrankLengthListeners.clear();
    }

    /**
     * Logs only; no listener interface method is called for this reply.
     */
    private void notifyAssignDeviceInfoResponse(final boolean success) {
        L.i("notifyAssignDeviceInfoResponse", success);
    }

    private void notifyEnableAntRadioResponse(final boolean success) {
        L.i("notifyEnableAntRadioResponse", success);
    }

    private void notifyFactoryCalibrateResponse(final boolean success, final int strainTicks) {
        L.i("notifyFactoryCalibrateResponse", success, strainTicks);
    }

    /**
     * Every listener-backed notify method follows this pattern: log, return early when the set is
     * empty, otherwise post one Runnable that loops over the listeners.
     */
    private void notifyReadAccelerometerResponse(final boolean success, final BikeTrainer.AccelerometerInfo accelerometerResult) {
        L.i("notifyReadAcceleromoterResponse", success, accelerometerResult);
        // The early return avoids posting when nobody listens; a listener added after this check
        // does not get this reply.
        if (mBikeTrainerListeners.isEmpty())
            return;

        // Arguments are captured as final values, so listeners see the result as it was when
        // processPacket ran, even if the cache changes before the Runnable executes.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetAccelerometerInfoResponse(success, accelerometerResult);
                }
            }
        });
    }

    private void notifyReadCalibrationResponse(final boolean success, final BikeTrainer.CalibrationInfo readCalibrationResult) {
        L.i("notifyReadCalibrationResponse", success, readCalibrationResult);
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetCalibrationInfoResponse(success, readCalibrationResult);
                }
            }
        });
    }

    private void notifyReadDeviceCapabilitiesResponse(final boolean success, final DeviceCapabilities deviceCapabilities) {
        L.i("notifyReadDeviceCapabilitiesResponse", success, deviceCapabilities);
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetDeviceCapabilitiesResponse(success, deviceCapabilities);
                }
            }
        });
    }

    private void notifySetDeviceCapabilitiesResponse(final boolean success, final DeviceCapabilities deviceCapabilities) {
        L.i("notifySetDeviceCapabilitiesResponse", success, deviceCapabilities);
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onSetDeviceCapabilitiesResponse(success, deviceCapabilities);
                }
            }
        });
    }

    private void notifyReadDeviceInfoResponse(final boolean success, final BikeTrainer.DeviceInfo deviceInfo) {
        L.i("notifyReadDeviceInfoResponse", success, deviceInfo);
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetDeviceInfoResponse(success, deviceInfo);
                }
            }
        });
    }

    /**
     * Carries Integer.MIN_VALUE in place of an id when the read failed.
     */
    private void notifyReadPairedAntIdResponse(final boolean success, final int pairedAntId) {
        L.i("notifyReadPairedAntIdResponse", success, pairedAntId);
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetPairedAntIdResponse(success, pairedAntId);
                }
            }
        });
    }

    /**
     * Receives the boxed confirmed id from the PendingValue, and unlike most notify methods it
     * logs nothing.
     */
    private void notifySetPairedAntIdResponse(final boolean success, final Integer pairedAntId) {
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onSetPairedAntIdResponse(success, pairedAntId);
                }
            }
        });
    }

    /**
     * Only the success flag is passed; the confirmed id itself stays in ML.
     */
    private void notifyConfirmPairedDeviceConnectionResponse(final boolean success) {
        if (mBikeTrainerListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onConfirmPairedDeviceConnectionResponse(success);
                }
            }
        });
    }

    private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
        L.i("notifyReadTemperatureResponse", success, temperature);
        if (mBikeTrainerListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetTemperatureResponse(success, temperature);
                }
            }
        });
    }

    /**
     * Goes to the StagesCrankLength listener set, so BikeTrainer listeners never see crank length
     * replies.
     */
    private void notifySetCrankLengthResponse(final boolean success, final Distance length) {
        if (mCrankLengthListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final com.prinonor.connector.capabilities.StagesCrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthResponse(success, length);
                }
            }
        });
    }

    /**
     * Logs only; the confirmed slope is visible to callers through getSlope.
     */
    private void notifySetSlopeResponse(final boolean success) {
        L.i("notifySetSlopeResponse", success);
    }

    private void notifySetTempSlopeResponse(final boolean success) {
        L.i("notifySetTempSlopeResponse", success);
    }

    /**
     * Holds the state shared between caller threads and processPacket; its fields are plain, and
     * the ML monitor is what orders and publishes their changes.
     */
    private static class MustLock {
        /**
         * Each PendingValue holds a value sent to the device until the matching reply confirms it;
         * the get methods read only the confirmed side.
         */
        final PendingValue<Integer> ergModePower = new PendingValue<Integer>();
        final PendingValue<Float> slope = new PendingValue<Float>();
        final PendingValue<Integer> stdModeLevel = new PendingValue<Integer>();
        final PendingValue<Float> tempSlope = new PendingValue<Float>();
        final PendingValue<Distance> crankLength = new PendingValue<Distance>();
        final PendingValue<Integer> pairedAntId = new PendingValue<Integer>();
        final PendingValue<DeviceCapabilities> deviceCapabilities = new PendingValue<DeviceCapabilities>();

        /**
         * Last successful reply of each read kind, replaced on each later success and null until
         * the first one.
         */
        CPMCPWR_ReadAcceleromoterPacket readAccelerometerPacket;
        CPMCPWR_FactoryCalibratePacket factoryCalibratePacket;
        CPMCPWR_ReadPairedAntIdPacket readPairedAntIdPacket;
        CPMCPWR_ReadCalibrationPacket readCalibrationPacket;
        CPMCPWR_ReadTemperaturePacket readTemperaturePacket;
        CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket;
        CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket;
        SerialNumberPacket serialNumberPacket;

        boolean isSpindownRunning;
    }

} // CPMCPW_Helper
