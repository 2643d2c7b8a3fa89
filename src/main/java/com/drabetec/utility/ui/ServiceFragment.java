/*
 * Abstract fragment base that ties a screen to the main service. In onCreate it binds through
 * MainServiceConnection, passing connect and disconnect to abstract hooks. It also registers a
 * local broadcast receiver that turns four action strings into typed callbacks, and keeps the
 * screen on. Subclasses reach the service through wrappers that delegate to the connection, or
 * fall back to null, false or an empty list while the connection field is still null before
 * onCreate. onDestroy unbinds and unregisters, and two helpers store strings in the activity's
 * preferences.
 */
package com.drabetec.utility.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnector;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.drabetec.utility.service.MainServiceConnection;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ServiceFragment extends Fragment {
    
    private static final Logger L = new Logger("ServiceFragment");
    
    private MainServiceConnection mMainServiceConnection;
    private BroadcastReceiver mBroadcastReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getActivity must be non-null here, which holds once the fragment is attached; the
        // binding uses the activity as its context.
        mMainServiceConnection = new MainServiceConnection(getActivity(), new MainServiceConnection.Observer() {
            @Override
            public void onMainServiceConnected() {
                ServiceFragment.this.onMainServiceConnected();
            }
            
            @Override
            public void onMainServiceDisconnected() {
                ServiceFragment.this.onMainServiceDisconnected();
            }
        });
        
        // The receiver only sees these four actions, and the strings must match exactly what the
        // sender puts in the intents.
        IntentFilter filter = new IntentFilter();
        filter.addAction("INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED");
        filter.addAction("INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED");
        filter.addAction("INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT");
        filter.addAction("INTENT_ON_GET_DEVICE_INFO_RESPONSE");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                // The action is never null here because only intents matching the filter's actions
                // reach this receiver.
                if (action.equals("INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED")) {
                    // Looks the connection up through the bound service, so if the service is not
                    // bound yet the event is logged and dropped rather than passed on.
                    SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);
                    if (sensorConnection != null) {
                        onSensorConnectionStateChanged(sensorConnection);
                    }
                    else {
                        L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
                    }
                }
                else if (action.equals("INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED")) {
                    SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);
                    if (sensorConnection != null) {
                        onFirmwareUpdateRequired(sensorConnection);
                    }
                    else {
                        L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
                    }
                }
                else if (action.equals("INTENT_ON_MANUAL_ZERO_CALIBRATION_RESULT")) {
                    // Missing extras default to false and -1, so a subclass cannot tell an absent
                    // strain value from a real reading of -1.
                    boolean success = intent.getBooleanExtra("Success", false);
                    int temperature = intent.getIntExtra("TemperatureDegC", -1);
                    int strain = intent.getIntExtra("StrainTicks", -1);
                    int leftStrain = intent.getIntExtra("LeftStrainTicks", -1);
                    int rightStrain = intent.getIntExtra("RightStrainTicks", -1);
                    
                    onManualZeroCalibrationResult(success, temperature, strain, leftStrain, rightStrain);
                }
                else if (action.equals("INTENT_ON_GET_DEVICE_INFO_RESPONSE")) {
                    long serialNumber = intent.getLongExtra("SerialNumber", -1);
                    // AntId is stored as an int extra and widened to long here; -1 is the value
                    // when it is absent.
                    long antId = intent.getIntExtra("AntId", -1);
 
                    onGetDeviceInfoResponse(serialNumber, antId);
                }
            }
        };

        // LocalBroadcastManager only delivers broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                filter);

        // The flag belongs to the activity's window, so the screen stays on for as long as that
        // window shows, even after this fragment is gone.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding does not trigger onMainServiceDisconnected, so the subclass hook is not called
        // during teardown.
        mMainServiceConnection.unbind();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }
    
    // =========================
    // MainServiceConnection
    // =========================

    protected abstract void onMainServiceConnected();
    protected abstract void onMainServiceDisconnected();
    /**
     * Empty by default and does not reach the connection; a subclass must override it to stop a
     * running discovery.
     */
    protected void stopDiscovery() { }

    protected void setCrankLength(SensorConnection sensorConnection, double crankLength) {
        // The null check only matters for calls made before onCreate; after that the connection
        // exists, and a missing service is handled inside it.
        if (mMainServiceConnection != null) {
            mMainServiceConnection.setCrankLength(sensorConnection, crankLength);
        }
    }

    protected boolean isBound() {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.isBound();
        }
        else {
            return false;
        }
    }
    
    protected DiscoveryResult startDiscovery() {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.startDiscovery();
        }
        else {
            return null;
        }
    }
    
    protected boolean isDiscovering() {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.isDiscovering();
        }
        else {
            return false;
        }
    }
    
    public Collection<ConnectionParams> getDiscoveredConnectionParams() {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.getDiscoveredConnectionParams();
        }
        else {
            return new ArrayList<ConnectionParams>();
        }
    }
    
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.getSensorConnection(connectionParams);
        }
        else {
            return null;
        }
    }
    
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams) {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.requestSensorConnection(connectionParams);
        }
        else {
            return null;
        }
    }
    
    public HardwareConnector getHardwareConnector() {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.getHardwareConnector();
        }
        else {
            return null;
        }
    }
    
    public void disconnectAll() {
        if (mMainServiceConnection != null) {
            mMainServiceConnection.disconnectAll();
        }
    }
    
    // =========================
    // MainService events
    // =========================
    
    private SensorConnection getSensorConnectionFromIntent(Intent intent) {
        // The string extra carries serialized connection params that are turned back into an
        // object and then matched against the service's current connections.
        ConnectionParams connectionParams = ConnectionParams.deserialize(
                intent.getStringExtra("ConnectionParams"));
        if (connectionParams != null) {
            SensorConnection sensorConnection = getSensorConnection(connectionParams);
            if (sensorConnection != null) {
                return sensorConnection;
            }
            else {
                L.e("getSensorConnection", "failed to find SensorConnection for",
                        connectionParams);
                return null;
            }
        }
        else {
            L.e("getSensorConnection", "failed to extract ConnectionParams");
            return null;
        }
    }
    
    protected abstract void onSensorConnectionStateChanged(SensorConnection sensorConnection);
    
    public void upgradeFirmware(
            SensorConnection sensorConnection, 
            String upgradeFilePath) {
        if (mMainServiceConnection != null) {
            mMainServiceConnection.upgradeFirmware(sensorConnection, upgradeFilePath);
        }
    }
    
    protected abstract void onFirmwareUpdateRequired(SensorConnection sensorConnection);
    
    protected void zeroReset(SensorConnection sensorConnection) {
        if (mMainServiceConnection != null) {
            mMainServiceConnection.zeroReset(sensorConnection);
        }
    }
    
    protected void enhancedZeroReset(SensorConnection sensorConnection) {
        if (mMainServiceConnection != null) {
            mMainServiceConnection.requestEnhancedManualZeroCalibration(sensorConnection);
        }
    }
    
    protected void getDeviceInfo(SensorConnection sensorConnection) {
        L.d("Getting device info from base class");
        if (mMainServiceConnection != null) {
            mMainServiceConnection.getDeviceInfo(sensorConnection);
        } else {
            L.d("main service connection was null");
        }
    }

    protected abstract void onGetDeviceInfoResponse(long serialNumber, long antId);

    /**
     * Empty by default; the values arrive as read by the receiver, with -1 standing for any
     * missing extra.
     */
    protected void onManualZeroCalibrationResult(boolean success, int temperature, int strain, int leftStrain, int rightStrain) {
        // Default implementation, override to get the strain values of a manual zero calibration.
    }

    protected void onSpinDownResult(float pull, float rotTime, int timeOutTimeMillis) {
        // Override to get results from spindown
    }

    // ==========================
    // Utility
    // ==========================
    
    public SensorConnection getSensorConnection() {
        // This is a heuristic for open ended sensor selection.
        
        Collection<SensorConnection> sensorConnections = getSensorConnections();
        // Returns the first element in the collection's iteration order, so with several
        // connections the chosen one depends on the collection returned by the service.
        if (sensorConnections.size() > 0) {
           return sensorConnections.iterator().next();
        }
        else {
            return null;
        }
    }
    
    protected Collection<SensorConnection> getSensorConnections() {
        if (mMainServiceConnection != null) {
            return mMainServiceConnection.getSensorConnections();
        }
        else {
            return new ArrayList<SensorConnection>();
        }
    }
    
    // ==========================
    // Miscellaneous
    // ==========================
    
    protected void saveString(String key, String value) {
        // getPreferences is scoped to the hosting activity class, so every fragment in the same
        // activity shares these keys.
        final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString(key, value);
        // commit writes synchronously, blocking the calling thread until the write has finished.
        editor.commit();
    }
    
    protected String loadString(String key, String defaultValue) {
        final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        
        // Returns defaultValue when the key was never saved.
        return prefs.getString(key, defaultValue);
    }

    public void cancelFirmwareUpgrade(FirmwareUpgrade firmwareUpgrade) {
        if (mMainServiceConnection != null) {
            mMainServiceConnection.cancelFirmwareUpgrade(firmwareUpgrade);
        }
    }
}
