/*
 * Binds to MainService as soon as an instance is built, keeps the service object taken from its
 * binder in an atomic reference, and reports connect and disconnect to an Observer. Every other
 * method reads that reference once and either delegates to the service or, when nothing is bound,
 * returns null, false or an empty list, or does nothing. Callers should wait for
 * onMainServiceConnected before relying on results, and call unbind once when finished.
 */
package com.drabetec.utility.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinonor.connector.HardwareConnector;
import com.prinonor.connector.capabilities.FirmwareDebug;
import com.prinonor.connector.capabilities.FirmwareUpgrade;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class MainServiceConnection {

    /**
     * Callbacks are raised from the ServiceConnection on the thread the platform uses for it; the
     * connected call comes after the service reference is stored, so methods called inside it
     * already reach the service.
     */
    public interface Observer {
        
        void onMainServiceConnected();
        void onMainServiceDisconnected();
    }
    
    private final Context mContext;
    private final Observer mObserver;
    
    /**
     * Null before the first connect, after the system reports a disconnect, and after unbind. Each
     * delegating method copies it into a local first, so a concurrent clear between the null check
     * and the call cannot leave it calling through null.
     */
    private final AtomicReference<MainService> mMainService = 
            new AtomicReference<MainService>(null);

    private final ServiceConnection mServiceConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service ) {
            // cast the IBinder and get MainService instance
            final MainService.MainServiceBinder binder = 
                    (MainService.MainServiceBinder) service;
            
            final MainService mainService = binder.getService();
            
            mMainService.set(mainService);
            
            // Notified after the reference is set, so isBound can already return true inside the
            // callback, provided the service has its hardware connector.
            mObserver.onMainServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared before the observer runs so that, during onMainServiceDisconnected, isBound
            // is false and calls fall back to their unbound results.
            mMainService.set(null);
            
            mObserver.onMainServiceDisconnected();
        }
    };

    public MainServiceConnection(Context context, Observer observer) {
        mContext = context;
        mObserver = observer;
        
        // Binding completes asynchronously; calls made right after the constructor returns get the
        // unbound fallbacks until onServiceConnected has run.
        mContext.bindService(
                new Intent(context, MainService.class), 
                mServiceConnection, 
                Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // Android does not call onServiceDisconnected for an explicit unbind, so the stored
        // service is cleared here and the observer is not told.
        mMainService.set(null);
        // Call once per instance: unbindService rejects a connection that is no longer registered
        // by throwing IllegalArgumentException.
        mContext.unbindService(mServiceConnection);
    }

    /**
     * A service whose getHardwareConnector returns null counts as not bound, so both conditions
     * must hold for true.
     */
    public boolean isBound() {
        return mMainService.get() != null && 
                mMainService.get().getHardwareConnector() != null;
    }
    
    public HardwareConnector getHardwareConnector() {
        if (isBound()) {
            return mMainService.get().getHardwareConnector();
        }
        else {
            // Null covers both cases: no service, and a service without a connector.
            return null;
        }
    }
    
    // =========================
    // MainService events
    // =========================

    public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            return mainService.startDiscovery(discoveryListener);
        }
        else {
            // Null means no discovery was started because no service is bound; with a service, the
            // service's own result is passed back unchanged.
            return null;
        }
    }

    public DiscoveryResult startDiscovery() {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            return mainService.startDiscovery();
        }
        else {
            return null;
        }
    }
    
    public void stopDiscovery() {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.stopDiscovery();
        }
    }
    
    public boolean isDiscovering() {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            return mainService.isDiscovering();
        }
        // When unbound, reports not discovering, even if a discovery started earlier may still be
        // running in the service.
        return false;
    }
    
    public Collection<ConnectionParams> getDiscoveredConnectionParams() {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            return mainService.getDiscoveredConnectionParams();
        }
        else {
            // A new empty list on every call lets callers iterate without null checks; changes to
            // it affect nothing.
            return new ArrayList<ConnectionParams>();
        }
    }
    
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            return mainService.getSensorConnection(connectionParams);
        }
        else {
            return null;
        }
    }
    
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            return mainService.requestSensorConnection(connectionParams);
        }
        else {
            return null;
        }
    }
    
    public void disconnectAll() {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.disconnectAll();
        }
    }
    
    /**
     * Fire-and-forget: nothing is returned, and while unbound the request is silently dropped.
     */
    public void upgradeFirmware(SensorConnection sensorConnection, String upgradeFilePath) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.upgradeFirmware(sensorConnection, upgradeFilePath);
        }
    }
    
    public void zeroReset(SensorConnection sensorConnection) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.zeroReset(sensorConnection);
        }
    }
    
    public void requestEnhancedManualZeroCalibration(SensorConnection sensorConnection) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.requestEnhancedManualZeroCalibration(sensorConnection);
        }
    }
    
    public void getDeviceInfo(SensorConnection sensorConnection) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.getDeviceInfo(sensorConnection);
        }
    }
    
    public void getCalibrationInfo(SensorConnection sensorConnection) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.getCalibrationInfo(sensorConnection);
        }
    }

    public void getCrankLength(SensorConnection sensorConnection) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.getCrankLength(sensorConnection);
        }
    }

    public void setCrankLength(SensorConnection sensorConnection, double crankLength) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.setCrankLength(sensorConnection, crankLength);
        }
    }

    public void getDeviceCapabilities(SensorConnection sensorConnection) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.getDeviceCapabilities(sensorConnection);
        }
    }

    public void getPairedAntId(SensorConnection sensorConnection) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.getPairedAntId(sensorConnection);
        }
    }

    public void startHighSpeed(SensorConnection sensorConnection, FirmwareDebug.Listener listener) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.startHighSpeed(sensorConnection, listener);
        }
    }

    public void stopHighSpeed(SensorConnection sensorConnection, FirmwareDebug.Listener listener) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.stopHighSpeed(sensorConnection, listener);
        }
    }

    public Collection<SensorConnection> getSensorConnections() {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            return mainService.getSensorConnections();
        }
        else {
            // Same empty-list fallback as for discovered params, so callers can check size without
            // a null test.
            return new ArrayList<SensorConnection>();
        }
    }

    public void cancelFirmwareUpgrade(FirmwareUpgrade firmwareUpgrade) {
        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.cancelFirmwareUpgrade(firmwareUpgrade);
        }
    }

}
