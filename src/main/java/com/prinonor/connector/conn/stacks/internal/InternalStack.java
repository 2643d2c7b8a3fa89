/*
 * Exposes the phone's own sensors as discoverable devices. Starting discovery asks the
 * SensorManager for a default temperature sensor, an ambient temperature sensor and an
 * accelerometer, and records a connection params object for each one found. Every other method
 * reads that set: the hardware state and isEnabled depend on whether it is empty,
 * getDiscoveredConnectionParams copies it out, and stopDiscovery clears it. A non-null
 * mDiscoveryListener marks discovery as running, so stopDiscovery must come between two starts for
 * the second one to scan.
 */
package com.prinonor.connector.conn.stacks.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.params.AccelConnectionParams;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.TempConnectionParams;
import com.prinonor.connector.conn.stacks.Stack;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.prinonor.connector.util.threading.Handler;

import java.util.HashSet;
import java.util.Set;

public class InternalStack extends Stack {
    private static final Logger L = new Logger("InternalStack");

    /**
     * Filled only by startDiscovery, and emptied at each new scan and by stopDiscovery; being a
     * HashSet, params that compare equal are kept once.
     */
    private final Set<ConnectionParams> mConnectionParams = new HashSet<ConnectionParams>();
    /**
     * Non-null only while a successful discovery is active; it is set only when at least one
     * sensor was found, so a failed start leaves it null and the next start scans again.
     */
    private DiscoveryListener mDiscoveryListener;
    private final Handler mHandler = Handler.main("InternalStack");

    public InternalStack(Context context, Observer observer) {
        super(context, observer);
    }

    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.INTERNAL;
    }

    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Reads NOT_SUPPORTED before any discovery and again after stopDiscovery, because the set
        // is filled only by a scan; a device with an accelerometer reports NOT_SUPPORTED until
        // startDiscovery has run.
        if (mConnectionParams.isEmpty()) {
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        } else {
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
        }
    }

    @Override
    public void getDiscoveredConnectionParams(Set<ConnectionParams> allDevices) {
        // Adds to the caller's set instead of replacing it, so results from several stacks can be
        // merged into one set.
        allDevices.addAll(mConnectionParams);
    }

    @Override
    public DiscoveryResult.DiscoveryResultCode startDiscovery(final DiscoveryListener listener) {
        if (mDiscoveryListener == null) {
            // Each scan starts from an empty set, so the result holds only sensors found now.
            mConnectionParams.clear();

            // Based on what is available on the device, add our protocols
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (null != sensorManager) {
                // Look for the device temperature
                Sensor sensorTemp = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                if (null != sensorTemp) {
                    L.i("startDiscovery TEMP name=", sensorTemp.getName());
                    L.i("startDiscovery TEMP vendor=", sensorTemp.getVendor());
                    L.i("startDiscovery TEMP version=", sensorTemp.getVersion());
                    L.i("startDiscovery TEMP reporting=", getReportingModeString(sensorTemp));
                    // Both temperature kinds use TempConnectionParams, told apart by the sensor
                    // type constant passed in, each asking for SENSOR_DELAY_NORMAL.
                    TempConnectionParams params = new TempConnectionParams(Sensor.TYPE_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
                    mConnectionParams.add(params);
                } else {
                    L.i("startDiscovery TEMP not found");
                }

                // Look for the ambient temperature
                Sensor sensorTempAmb = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                if (null != sensorTempAmb) {
                    L.i("startDiscovery AMB-TEMP name=", sensorTempAmb.getName());
                    L.i("startDiscovery AMB-TEMP vendor=", sensorTempAmb.getVendor());
                    L.i("startDiscovery AMB-TEMP version=", sensorTempAmb.getVersion());
                    L.i("startDiscovery AMB-TEMP reporting=", getReportingModeString(sensorTempAmb));
                    TempConnectionParams params = new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
                    mConnectionParams.add(params);
                } else {
                    L.i("startDiscovery AMB-TEMP not found");
                }

                // Look for the device accelerometer
                Sensor sensorAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (null != sensorAccel) {
                    L.i("startDiscovery ACCEL name=", sensorAccel.getName());
                    L.i("startDiscovery ACCEL vendor=", sensorAccel.getVendor());
                    L.i("startDiscovery ACCEL version=", sensorAccel.getVersion());
                    L.i("startDiscovery ACCEL reporting=", getReportingModeString(sensorAccel));
                    AccelConnectionParams params = new AccelConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);
                    mConnectionParams.add(params);
                } else {
                    L.i("startDiscovery ACCEL not found");
                }
            } else {
                L.w("startDiscovery SENSOR_SERVICE not found");
            }

            // Callbacks are posted to mHandler, not made inline. The runnable iterates the live
            // mConnectionParams field when it runs, not a copy, so a stopDiscovery that clears the
            // set first leaves it nothing to report.
            if (!mConnectionParams.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionParams params : mConnectionParams)
                            listener.onDeviceDiscovered(params);
                    }
                });
                mDiscoveryListener = listener;
                return DiscoveryResult.DiscoveryResultCode.SUCCESS;
            } else {
                L.e("startDiscovery no sensors found");
                // With no SensorManager, or none of the three sensors, the listener is not stored
                // and no callbacks are posted.
                return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
            }
        } else {
            L.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
            return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }
    }

    @Override
    public void stopDiscovery() {
        // Clearing the set also sends the hardware state back to NOT_SUPPORTED and isEnabled back
        // to false.
        mDiscoveryListener = null;
        mConnectionParams.clear();
    }

    @Override
    public boolean isDiscovering() {
        return (mDiscoveryListener != null);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when at least one sensor was discovered
        return getHardwareState().ready();
    }

    /**
     * Builds a log label for the sensor's reporting mode. getReportingMode exists only from API
     * 21, so older devices get fixed text, and a mode outside the four cases is shown with its
     * number appended.
     */
    private static String getReportingModeString(Sensor sensor) {
        if (Build.VERSION.SDK_INT >= 21) {
            int reportingMode = sensor.getReportingMode();
            switch (reportingMode) {
                case Sensor.REPORTING_MODE_CONTINUOUS:
                    return "CONTINUOUS";
                case Sensor.REPORTING_MODE_ON_CHANGE:
                    return "ON_CHANGE";
                case Sensor.REPORTING_MODE_ONE_SHOT:
                    return "ONE_SHOT";
                case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                    return "SPECIAL_TRIGGER";
            }
            return "UNKOWN_" + reportingMode;
        } else {
            return "Requires SDK 21+";
        }
    }
}
