/*
 * Keeps one HardwareConnector for as long as the service lives: it is built in onCreate and shut
 * down and nulled in onDestroy, so the discovery and connection methods check it for null and
 * return null, false or an empty list. Bound clients reach the instance through MainServiceBinder
 * and pass a SensorConnection to the request methods. Each request method looks up one capability,
 * attaches one of the service's listeners and sends the request. Those listeners turn responses
 * into local broadcasts named by the INTENT_ON_ action strings, or log them. A firmware upgrade
 * also puts the service in the foreground with a progress notification that the upgrade listener
 * updates and removes.
 */
package com.drabetec.utility.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinonor.common.datatypes.Distance;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnector;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.capabilities.BikeTrainer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.CrankLength;
import com.prinonor.connector.capabilities.FirmwareDebug;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.capabilities.ManualZeroCalibration;
import com.prinonor.connector.capabilities.StagesCrankLength;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.drabetec.properties.Properties;
import com.drabetec.utility.R;
import com.drabetec.utility.ui.firmware.FirmwareActivity;

import java.util.ArrayList;
import java.util.Collection;

import stages.DeviceCapabilities;

/**
 * Service that owns the HardwareConnector and relays sensor responses as local broadcasts
 */
public class MainService extends Service
{
    /**
     * One logger shared by every listener and method, tagged with the class's simple name.
     */
    private static final Logger L = new Logger(MainService.class.getSimpleName());

    /**
     * Activities should listen for these broadcast intents
     */
    public static final String INTENT_ON_GET_PAIRED_ANT_ID_RESPONSE =
        "INTENT_ON_GET_PAIRED_ANT_ID_RESPONSE";
    public static final String INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE =
        "INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE";
    public static final String INTENT_ON_GET_DEVICE_INFO_RESPONSE =
        "INTENT_ON_GET_DEVICE_INFO_RESPONSE";
    public static final String INTENT_ON_GET_CALIBRATION_INFO_RESPONSE =
        "INTENT_ON_GET_CALIBRATION_INFO_RESPONSE";
    public static final String INTENT_ON_GET_CRANK_LENGTH_RESPONSE =
        "INTENT_ON_GET_CRANK_LENGTH_RESPONSE";
    public static final String INTENT_ON_SET_CRANK_LENGTH_RESPONSE =
            "INTENT_ON_SET_CRANK_LENGTH_RESPONSE";
    public static final String INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT =
        "INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT";
    public static final String INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED =
            "INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED";
    public static final String INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED =
            "INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED";

    /**
     * The log level is set on the Logger class as a whole, so it applies to every Logger, not only
     * this one. The binder is created here because the field is final.
     */
    public MainService()
    {
        Logger.setLogLevel(Properties.LOG_LEVEL);
        mBinder = new MainServiceBinder();
    }

    /**
     * Attached whenever a CrankLength capability is detected or queried. Only a successful get is
     * broadcast, with the length in millimetres under "CrankLength"; set results are only logged.
     */
    private final CrankLength.Listener crankLengthListener = new CrankLength.Listener() {
        @Override
        public void onGetCrankLengthResponse(boolean success, Distance crankLength) {
            if (success) {
                Intent intent = new Intent(INTENT_ON_GET_CRANK_LENGTH_RESPONSE);
                intent.putExtra("CrankLength", crankLength.asMm());
                sendIntent(intent);
            } else {
                L.w("Get crank length was not successful");
            }
        }

        @Override
        public void onSetCrankLengthResponse(boolean success, Distance crankLength) {
            if (success) {
                L.i("Crank length successfully set to", crankLength.asMm());
            } else {
                L.e("Crank length was not set");
            }
        }
    };

    /**
     * Used only by setCrankLength. It sends the same get action as crankLengthListener, so
     * receivers cannot tell which capability answered.
     */
    private final StagesCrankLength.Listener stagesCrankLengthListener = new StagesCrankLength.Listener() {
        @Override
        public void onGetCrankLengthResponse(boolean success, Distance crankLength) {
            if (success) {
                Intent intent = new Intent(INTENT_ON_GET_CRANK_LENGTH_RESPONSE);
                intent.putExtra("CrankLength", crankLength.asMm());
                sendIntent(intent);
            } else {
                L.w("Get crank length was not successful");
            }
        }

        @Override
        public void onSetCrankLengthResponse(boolean success, Distance crankLength) {
            // Unlike the get path, the set result is broadcast on failure too. The outcome travels
            // under the lowercase key "success", while the calibration broadcasts use "Success".
            Intent intent = new Intent(INTENT_ON_SET_CRANK_LENGTH_RESPONSE);
            intent.putExtra("success", success);
            intent.putExtra("CrankLength", crankLength.asMm());
            sendIntent(intent);
        }
    };

    /**
     * Attached only from onNewCapabilityDetected. Results of zeroReset and
     * requestEnhancedManualZeroCalibration are therefore broadcast only on connections made
     * through requestSensorConnection whose capability was reported there.
     */
    private final ManualZeroCalibration.Listener manualZeroCalibrationListener = new ManualZeroCalibration.Listener() {
        @Override
        public void onManualZeroCalibrationResult(boolean success, ManualZeroCalibration.ManualZeroCalibrationResult result) {
            // Both branches send the same action carrying the success flag, so a receiver gets a
            // message for every result; the else branch also logs.
            if (success && result != null) {
                Intent intent = new Intent(INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT);
                intent.putExtra("Success", success);
                sendIntent(intent);
            } else {
                L.w("Calibration was not successful");
                Intent intent = new Intent(INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT);
                intent.putExtra("Success", success);
                sendIntent(intent);
            }
        }

        // On success the total, left and right strain ticks are all sent. On failure only left and
        // right are sent, so a receiver reading "StrainTicks" then gets its default value.
        @Override
        public void onEnhancedManualZeroCalibrationResult(boolean success, ManualZeroCalibration.EnhancedManualZeroCalibrationResult result) {
            if (success) {
                Intent intent = new Intent(INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT);
                intent.putExtra("Success", success);
                intent.putExtra("StrainTicks", result.getStrainTicks());
                intent.putExtra("LeftStrainTicks", result.getLeftStrainTicks());
                intent.putExtra("RightStrainTicks", result.getRightStrainTicks());
                sendIntent(intent);
            } else {
                L.w("Enhanced calibration was not successful", result.getLeftStrainTicks(), result.getRightStrainTicks());
                Intent intent = new Intent(INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT);
                intent.putExtra("Success", success);
                intent.putExtra("LeftStrainTicks", result.getLeftStrainTicks());
                intent.putExtra("RightStrainTicks", result.getRightStrainTicks());
                sendIntent(intent);
            }
        }
    };

    /**
     * Passed to the HardwareConnector constructor in onCreate. Only the firmware-update-required
     * event produces a broadcast; connector state changes are ignored.
     */
    private final HardwareConnector.Listener mHardwareConnectorListener = new HardwareConnector.Listener()
    {
        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String latestVersion) {
            L.i("onFirmwareUpdateRequired", sensorConnection, currentVersion, latestVersion);
            Intent intent = new Intent(INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED);
            // The SensorConnection itself cannot go into an Intent, so its connection params are
            // serialized; receivers use them to find the connection again through
            // getSensorConnection.
            intent.putExtra("ConnectionParams", sensorConnection.getConnectionParams().serialize());
            sendIntent(intent);
        }

        @Override
        public void onHardwareConnectorStateChanged(final HardwareConnectorTypes.NetworkType networkType, final HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState)
        {
        }
    };

    /**
     * Registered on every connection opened through requestSensorConnection.
     */
    private final SensorConnection.Listener mSensorListener = new SensorConnection.Listener()
    {
        @Override
        public void onSensorConnectionStateChanged(final SensorConnection sensorConnection, final HardwareConnectorEnums.SensorConnectionState sensorConnectionState)
        {
            L.i("mSensorConnectionDelegate onSensorConnectionStateChanged", sensorConnection, sensorConnectionState);
            // The new state is not put in the intent, only the serialized params, so receivers
            // must query the connection for its current state.
            Intent intent = new Intent(INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED);
            intent.putExtra("ConnectionParams", sensorConnection.getConnectionParams().serialize());
            sendIntent(intent);
        }

        @Override
        public void onSensorConnectionError(final SensorConnection sensorConnection, final HardwareConnectorEnums.SensorConnectionError sensorConnectionError)
        {
            L.e("mSensorConnectionDelegate: connectorStateChanged", sensorConnection, sensorConnectionError);
        }


        @Override
        public void onNewCapabilityDetected(final SensorConnection sensorConnection, final Capability.CapabilityType capabilityType)
        {
            // Capability listeners are attached as the capabilities appear, so crank length and
            // calibration responses are broadcast even when no request method set them up.
            if (capabilityType.equals(Capability.CapabilityType.CrankLength))
            {
                CrankLength cl = (CrankLength)sensorConnection.getCurrentCapability(Capability.CapabilityType.CrankLength);
                if (cl != null)
                    cl.addListener(crankLengthListener);
            }
            else if (capabilityType.equals(Capability.CapabilityType.ManualZeroCalibration))
            {
                ManualZeroCalibration zc = (ManualZeroCalibration)sensorConnection.getCurrentCapability(Capability.CapabilityType.ManualZeroCalibration);
                if (zc != null)
                    zc.addListener(manualZeroCalibrationListener);
            }
        }
    };

    /**
     * Used only by the no-argument startDiscovery; every callback only logs, so discovery results
     * from that path are reached through getDiscoveredConnectionParams.
     */
    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener()
    {
        @Override
        public void onDeviceDiscovered(final ConnectionParams connectionParams)
        {
            L.i("mDiscoveryListener onDeviceDiscovered", connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(final ConnectionParams connectionParams)
        {
            L.i("mDiscoveryListener onDiscoveredDeviceLost", connectionParams);
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(final ConnectionParams connectionParams, final int rssiDbm)
        {
            L.v("mDiscoveryListener onDiscoveredDeviceRssiChanged", connectionParams, rssiDbm);
        }
    };

    /**
     * Attached by each BikeTrainer request method right before it sends its request, so the
     * response has a receiver. Device info, calibration info, capabilities and paired ANT id are
     * broadcast on success; the rest are logged or ignored.
     */
    private final BikeTrainer.Listener mBikeTrainerListener = new BikeTrainer.Listener()
    {
        @Override
        public void onSetDeviceCapabilitiesResponse(boolean success, DeviceCapabilities deviceCapabilities) {
        }

        @Override
        public void onSetPairedAntIdResponse(boolean success, Integer resultAntId)
        {
            if (success)
            {
                L.i("Successfully paired to ", resultAntId);
            }
            else
            {
                L.e("Pairing unsuccessful");
            }
        }

        @Override
        public void onGetPairedAntIdResponse(boolean success, int antId)
        {
            if (success)
            {
                Intent intent = new Intent(INTENT_ON_GET_PAIRED_ANT_ID_RESPONSE);
                intent.putExtra("PairedAntId", antId);
                sendIntent(intent);
            }
            else
            {
                L.e("Could not obtain paired ant id");
            }

        }

        @Override
        public void onConfirmPairedDeviceConnectionResponse(boolean success)
        {
            if (success)
            {
                L.i("Confirmed pair device!");
            }
            else
            {
                L.e("Could not confirm paired device");
            }
        }

        @Override
        public void onGetDeviceCapabilitiesResponse(boolean success, DeviceCapabilities deviceCapabilities)
        {
            if (success)
            {
                Intent intent = new Intent(INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE);
                // The capabilities object is flattened to an int so it fits in an Intent extra;
                // receivers rebuild it from that value.
                intent.putExtra("Capabilities", deviceCapabilities.getAsInt());
                sendIntent(intent);
            }
            else
            {
                L.e("Could not obtain device capabilities");
            }

        }

        @Override
        public void onGetTemperatureResponse(boolean success, int temperature) {
        }

        @Override
        public void onGetDeviceInfoResponse(boolean success, BikeTrainer.DeviceInfo deviceInfo)
        {
            // A null deviceInfo is treated like a failure, so a broadcast always carries both the
            // ANT id and the serial number.
            if (success && deviceInfo != null)
            {
                Intent intent = new Intent(INTENT_ON_GET_DEVICE_INFO_RESPONSE);
                intent.putExtra("AntId", deviceInfo.getAntId());
                intent.putExtra("SerialNumber", deviceInfo.getSerialNumber());
                sendIntent(intent);
            }
            else
            {
                L.e("Could not obtain device info. Success: " + success +
                    ", deviceInfo: " + deviceInfo);
            }
        }

        @Override
        public void onGetAccelerometerInfoResponse(boolean success, BikeTrainer.AccelerometerInfo accelerometerInfo) {
        }

        @Override
        public void onGetCalibrationInfoResponse(boolean success, BikeTrainer.CalibrationInfo calibrationInfo)
        {
            if (success && calibrationInfo != null)
            {
                Intent intent = new Intent(INTENT_ON_GET_CALIBRATION_INFO_RESPONSE);
                // Receivers read the three calibration values under the short keys "TempSlope",
                // "Slope" and "dpot".
                intent.putExtra("TempSlope", calibrationInfo.getTemperatureSlope());
                intent.putExtra("Slope", calibrationInfo.getStrainGaugeSlope());
                intent.putExtra("dpot", calibrationInfo.getDpot());
                sendIntent(intent);
            }
            else
            {
                L.e("Could not get calibration info");
            }
        }

        @Override
        public void onTestOpticalResponse(boolean success)
        {
        }
    };

    /**
     * Attached in upgradeFirmware. The download and flash stages each report progress, and the
     * notification text changes to match the current stage.
     */
    private final FirmwareUpgrade.Listener mFirmwareListener = new FirmwareUpgrade.Listener()
    {
        @Override
        public void onFirmwareDownloadProgressChanged(int progress, boolean done)
        {
            L.v("mFirmwareUpgradeListener onFirmwareDownloadProgressChanged", progress, done);
            // This rebuilds the channel and builder and calls startForeground again on every
            // download progress callback, then writes the new progress into that fresh builder.
            checkStartFirmwareForeground();
            updateFirmwareNotification(getText(R.string.notif_firmware_downloading_desc), progress);
        }

        @Override
        public void onFirmwareFlashProgressChanged(int progress, boolean done)
        {
            L.v("mFirmwareUpgradeListener onFirmwareFlashProgressChanged", progress, done);
            // When flashing finishes, the foreground notification is removed. The builder is
            // cleared so later updateFirmwareNotification calls do nothing until a new upgrade
            // starts.
            if (done)
            {
                stopForeground(true);
                mNotificationBuilder = null;
            }
            else
            {
                checkStartFirmwareForeground();
                updateFirmwareNotification(getText(R.string.notif_firmware_flashing_desc), progress);
            }
        }

        @Override
        public void onFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult result)
        {
            L.v("mFirmwareUpgradeListener onFirmwareUpgradeFailed", result);
            // Failure is handled like completion: the service leaves the foreground and the
            // builder is dropped.
            stopForeground(true);
            mNotificationBuilder = null;
        }
    };

    /**
     * Bound clients cast the returned binder to MainServiceBinder and call getService to use the
     * methods below.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        L.i("onBind", intent);
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        L.i("onCreate");

        // The connector exists only from here until onDestroy; before that the null checks in the
        // public methods take their fallback paths.
        mHardwareConnector = new HardwareConnector(this, mHardwareConnectorListener);
    }

    @Override
    public void onDestroy()
    {
        L.i("onDestroy");

        super.onDestroy();

        // Discovery is stopped before the connector shuts down. The field is then nulled so calls
        // made after destruction hit the null checks instead of a shut-down connector.
        mHardwareConnector.stopDiscovery();
        mHardwareConnector.shutdown();
        mHardwareConnector = null;
    }

    /**
     * Returns null before onCreate and after onDestroy, so callers must check.
     */
    public HardwareConnector getHardwareConnector()
    {
        return mHardwareConnector;
    }

    /**
     * HardwareConnector instance
     */
    private HardwareConnector mHardwareConnector;

    /**
     * Binder interface for service communication
     */
    private final IBinder mBinder;

    /**
     * Non-null only between startFirmwareForeground and the end or failure of the upgrade;
     * updateFirmwareNotification uses it as the sign that an upgrade notification is showing.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * The same id goes to startForeground and to notify, so each progress update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int FIRMWARE_NOTIFICATION_ID = 1;

    protected void sendIntent(final Intent intent)
    {
        // These broadcasts stay inside this app's process, so only receivers registered with
        // LocalBroadcastManager get them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Scans ANT and BTLE and reports to the caller's listener; returns null when no connector
     * exists.
     */
    public DiscoveryResult startDiscovery(final DiscoveryListener discoveryListener)
    {
        if (mHardwareConnector != null)
        {
            return mHardwareConnector.startDiscovery(discoveryListener, HardwareConnectorTypes.NetworkType.ANT, HardwareConnectorTypes.NetworkType.BTLE);
        }
        return null;
    }

    /**
     * Scans BTLE only, and results go to the service's own logging listener.
     */
    public DiscoveryResult startDiscovery()
    {
        if (mHardwareConnector != null)
        {
            return mHardwareConnector.startDiscovery(mDiscoveryListener, HardwareConnectorTypes.NetworkType.BTLE);
        }
        return null;
    }

    public void stopDiscovery()
    {
        if (mHardwareConnector != null)
        {
            mHardwareConnector.stopDiscovery();
        }
    }

    public boolean isDiscovering()
    {
        if (mHardwareConnector != null)
        {
            return mHardwareConnector.isDiscovering();
        }
        return false;
    }

    public Collection<ConnectionParams> getDiscoveredConnectionParams()
    {
        if (mHardwareConnector != null)
        {
            return mHardwareConnector.getDiscoveredConnectionParams();
        }
        // A new empty list is returned instead of null, so callers can iterate without a check.
        return new ArrayList<>();
    }

    public SensorConnection getSensorConnection(final ConnectionParams connectionParams)
    {
        if (mHardwareConnector != null)
        {
            return mHardwareConnector.getSensorConnection(connectionParams);
        }
        return null;
    }

    /**
     * Connects to a new sensor
     */
    public SensorConnection requestSensorConnection(final ConnectionParams connectionParams)
    {
        // Registering mSensorListener here is what lets onNewCapabilityDetected attach the crank
        // length and calibration listeners to this connection.
        if (mHardwareConnector != null)
        {
            return mHardwareConnector.requestSensorConnection(
                            connectionParams,
                            mSensorListener);
        }
        return null;
    }

    public void disconnectAll()
    {
        if (mHardwareConnector != null)
        {
            mHardwareConnector.disconnectAllSensors();
        }
    }

    /**
     * Starts the foreground state on every call, with no check of whether it is already running.
     */
    private void checkStartFirmwareForeground()
    {
        startFirmwareForeground();
    }

    /**
     * Starts a manual zero calibration on the sensor
     */
    public void zeroReset(final SensorConnection sensorConnection)
    {
        // The connection must be non-null. The result comes back only through
        // manualZeroCalibrationListener, which is attached in onNewCapabilityDetected and not
        // here.
        ManualZeroCalibration zc = (ManualZeroCalibration)sensorConnection.getCurrentCapability(Capability.CapabilityType.ManualZeroCalibration);
        if (zc != null)
            zc.sendStartManualZeroCalibration();
        else
            L.e("This device does not support the ManualZeroCalibration capability");
    }

    public void requestEnhancedManualZeroCalibration(final SensorConnection sensorConnection)
    {
        // Same lookup as zeroReset but starts the enhanced calibration, whose result carries
        // strain ticks.
        ManualZeroCalibration zc = (ManualZeroCalibration)sensorConnection.getCurrentCapability(Capability.CapabilityType.ManualZeroCalibration);
        if (zc != null)
            zc.sendStartEnhancedManualZeroCalibration();
        else
            L.e("This device does not support the ManualZeroCalibration capability");
    }

    public void startHighSpeed(final SensorConnection sensorConnection, final FirmwareDebug.Listener listener)
    {
        // The caller's listener gets the debug data, and stopHighSpeed must receive the same
        // listener instance to remove it.
        FirmwareDebug fwd = (FirmwareDebug)sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareDebug);
        if (fwd != null)
        {
            fwd.sendEnableDebug();
            fwd.addListener(listener);
        }
        else
        {
            L.e("Could not start firmware debug mode");
        }
    }

    public void stopHighSpeed(final SensorConnection sensorConnection, final FirmwareDebug.Listener listener)
    {
        FirmwareDebug fwd = (FirmwareDebug)sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareDebug);
        if (fwd != null)
        {
            // Debug mode is disabled first and the listener is then detached, so callbacks may
            // still arrive until removal.
            fwd.sendDisableDebug();
            fwd.removeListener(listener);
        }
        else
        {
            L.e("Could not stop firmware debug mode");
        }
    }

    public void getDeviceInfo(final SensorConnection sensorConnection)
    {
        // Requests device info only; the answer arrives as INTENT_ON_GET_DEVICE_INFO_RESPONSE.
        BikeTrainer bt = (BikeTrainer)sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
        if (bt != null)
        {
            bt.addListener(mBikeTrainerListener);
            bt.sendGetDeviceInfo();
        }
        else
        {
            L.e("Bike trainer capability not supported");
        }
    }

    public void getCalibrationInfo(final SensorConnection sensorConnection)
    {
        // Requests calibration info only; the answer arrives as
        // INTENT_ON_GET_CALIBRATION_INFO_RESPONSE.
        BikeTrainer bt = (BikeTrainer)sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
        if (bt != null)
        {
            bt.addListener(mBikeTrainerListener);
            bt.sendGetCalibrationInfo();
        }
        else
        {
            L.e("Bike trainer capability not supported");
        }
    }

    public void getCrankLength(final SensorConnection sensorConnection)
    {
        // Reads through the CrankLength capability, while setCrankLength writes through
        // StagesCrankLength, so a sensor may support one and not the other.
        CrankLength cl = (CrankLength)sensorConnection.getCurrentCapability(Capability.CapabilityType.CrankLength);
        if (cl != null)
        {
            cl.addListener(crankLengthListener);
            cl.sendGetCrankLength();
        }
        else
        {
            L.e("This device does not support the CrankLength capability");
        }
    }

    public void setCrankLength(final SensorConnection sensorConnection, double mm)
    {
        // The length is passed in millimetres and wrapped as a Distance; for example 172.5 becomes
        // Distance.fromMm(172.5). The outcome is broadcast as INTENT_ON_SET_CRANK_LENGTH_RESPONSE.
        StagesCrankLength cl = (StagesCrankLength)sensorConnection.getCurrentCapability(Capability.CapabilityType.StagesCrankLength);
        if (cl != null)
        {
            cl.addListener(stagesCrankLengthListener);
            cl.sendSetCrankLength(Distance.fromMm(mm));
        }
        else
        {
            L.e("This device does not support the StagesCrankLength capability");
        }
    }

    public void getDeviceCapabilities(final SensorConnection sensorConnection)
    {
        // The answer arrives as INTENT_ON_GET_DEVICE_CAPABILITIES_RESPONSE under the int key
        // "Capabilities".
        BikeTrainer bt = (BikeTrainer)sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
        if (bt != null)
        {
            bt.addListener(mBikeTrainerListener);
            bt.sendGetDeviceCapabilities();
        }
        else
        {
            L.e("Bike trainer capability not supported");
        }
    }

    public void getPairedAntId(final SensorConnection sensorConnection)
    {
        // The answer arrives as INTENT_ON_GET_PAIRED_ANT_ID_RESPONSE under "PairedAntId"; failure
        // is only logged.
        BikeTrainer bt = (BikeTrainer)sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
        if (bt != null)
        {
            bt.addListener(mBikeTrainerListener);
            bt.sendGetPairedAntId();
        }
        else
        {
            L.e("Bike trainer capability not supported");
        }
    }

    public void getDeviceAndCalibrationInfo(final SensorConnection sensorConnection)
    {
        // Sends three requests in a row after one listener attach; each answer comes back as its
        // own broadcast, so a receiver must handle the three actions on their own.
        BikeTrainer bt = (BikeTrainer)sensorConnection.getCurrentCapability(Capability.CapabilityType.BikeTrainer);
        if (bt != null)
        {
            bt.addListener(mBikeTrainerListener);
            bt.sendGetDeviceInfo();
            bt.sendGetCalibrationInfo();
            bt.sendGetDeviceCapabilities();
        }
        else
        {
            L.e("Bike trainer capability not supported");
        }
    }

    public void upgradeFirmware(final SensorConnection sensorConnection, String version)
    {
        // If the capability is missing or the connector is gone, the method returns without
        // logging or broadcasting.
        FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
        if (firmwareUpgrade != null && mHardwareConnector != null) {
            firmwareUpgrade.addListener(mFirmwareListener);
            // A null version calls the no-argument upgradeFirmware; otherwise the named version is
            // requested. Foreground mode starts only when the returned result reports success.
            if ((version != null ? firmwareUpgrade.upgradeFirmware(version) : firmwareUpgrade.upgradeFirmware()).success())
                startFirmwareForeground();
        }
    }

    protected void updateFirmwareNotification(CharSequence text, int progress)
    {
        if (mNotificationBuilder != null)
        {
            // The bar's maximum is fixed at 100, so progress is read as a percentage; for example
            // 42 fills the bar to 42 of 100.
            mNotificationBuilder.setContentText(text)
                .setProgress(100, progress, false);

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Build the notification and issues it with notification manager.
            mNotifyMgr.notify(FIRMWARE_NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    private void startFirmwareForeground()
    {
        // The channel is created again on each call with the same id.
        final String FOREGROUND_CHANNEL_ID = "com.drabetec.utility";

        NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID,
                "Stages Power", NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        // Ongoing notification (cannot be swiped away) showing the firmware upgrade progress
        mNotificationBuilder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID);

        // This particular foreground service brings us back into the firmware
        // activity so that we can see the progress of the firmware upgrade in the UI.
        Intent firmwareActivityIntent = new Intent(this, FirmwareActivity.class);
        // The tap target reopens FirmwareActivity, so tapping the notification returns the user to
        // the upgrade screen.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, firmwareActivityIntent, 0);
        mNotificationBuilder.setContentIntent(contentIntent);

        // Run as a foreground service while the upgrade is in progress; stopForeground(true)
        // is called once flashing finishes or the upgrade fails.
        Notification notification = mNotificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_upgrade)
                .setContentTitle(getText(R.string.notif_firmware_title))
                .setTicker(getText(R.string.notif_firmware_ticker_text))
                .setProgress(100, 0, false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Uses the id that updateFirmwareNotification later posts to, keeping a single progress
        // notification.
        startForeground(FIRMWARE_NOTIFICATION_ID, notification);
    }

    public Collection<SensorConnection> getSensorConnections()
    {
        if (mHardwareConnector != null)
        {
            return mHardwareConnector.getSensorConnections();
        }
        // Empty-list fallback, matching getDiscoveredConnectionParams.
        return new ArrayList<>();
    }

    /**
     * Class used for the client Binder.
     */
    public class MainServiceBinder extends Binder
    {
        /**
         * Returns the outer service so bound clients call its methods directly in the same
         * process.
         */
        public MainService getService() {
            return MainService.this;
        }

    }

    /**
     * A null capability does nothing. Otherwise the upgrade is cancelled and the service leaves
     * the foreground along with its notification.
     */
    public void cancelFirmwareUpgrade(FirmwareUpgrade firmwareUpgrade) {
        if (firmwareUpgrade != null) {
            firmwareUpgrade.cancelFirmwareUpgrade();
            stopForeground(true);
        }
    }
}
