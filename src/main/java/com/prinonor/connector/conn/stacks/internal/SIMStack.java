/*
 * Simulates seven fixed devices: one heart rate monitor, one display, two bike power sensors, one
 * footpod and two speed/cadence sensors. startDiscovery stores the listener under the ML lock and
 * starts a poller. Each poll hands all seven connection params to the listener again, and
 * stopDiscovery clears the listener and stops the poller under the same lock. The hardware is
 * always reported ready and enabled, and getDiscoveredConnectionParams returns the seven devices
 * only while the poller is running.
 */
package com.prinonor.connector.conn.stacks.internal;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.connections.params.SIMConnectionParams;
import com.prinonor.connector.conn.stacks.Stack;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.prinonor.connector.util.threading.RunPoller;

import java.util.Set;

public class SIMStack extends Stack {
    private static final Logger L = new Logger("SIMStack");

    /**
     * Holds the state guarded by synchronizing on ML; start, stop and every poll lock it, so their
     * updates never interleave.
     */
    private static class MustLock {
        DiscoveryListener discoveryListener;
    }

    private final MustLock ML = new MustLock();
    /**
     * Built once in the constructor and reused, so every poll and every
     * getDiscoveredConnectionParams call hands out the same instances.
     */
    private final ConnectionParams mParamsHrm;
    private final ConnectionParams mParamsRflktPlus;
    private final ConnectionParams mParamsPwr;
    private final ConnectionParams mParamsFootpod;
    private final ConnectionParams mParamsRpm;
    private final ConnectionParams mParamsBlueSc;
    private final ConnectionParams mParamsPwrSpdCad;
    private static final int DISCOVERY_POLL_PERIOD_MS = 1000;
    /**
     * DISCOVERY_POLL_PERIOD_MS goes to RunPoller.main as its period argument; each run forwards to
     * onDiscoveryPoll, which repeats the full device list.
     */
    private final RunPoller mDiscoverPoller = RunPoller.main(DISCOVERY_POLL_PERIOD_MS, "SIMStack.Discover", new Runnable() {
        @Override
        public void run() {
            onDiscoveryPoll();
        }
    });

    public SIMStack(Context context, Observer observer) {
        super(context, observer);
        mParamsHrm = new SIMConnectionParams(HardwareConnectorTypes.SensorType.HEARTRATE, ProductType.GENERIC_HEARTRATE,
                "HRM-1");
        mParamsRflktPlus = new SIMConnectionParams(HardwareConnectorTypes.SensorType.DISPLAY, ProductType.WAHOO_RFLKT_PLUS,
                "RFLKT-PLUS-1");
        mParamsPwr = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER, ProductType.GENERIC_BIKE_POWER,
                "PWR-1");
        mParamsFootpod = new SIMConnectionParams(HardwareConnectorTypes.SensorType.FOOTPOD,
                ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");
        mParamsRpm = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE,
                ProductType.WAHOO_RPM, "RPM-1");
        mParamsBlueSc = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE,
                ProductType.WAHOO_BLUESC, "BLUE-SC-1");
        mParamsPwrSpdCad = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
                ProductType.GENERIC_BIKE_POWER, "PWR-SPD-CAD-1");

    }

    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.SIM;
    }

    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
    }

    @Override
    public boolean isDiscovering() {
        // Taken from the poller, not from ML.discoveryListener, and read without the lock.
        return mDiscoverPoller.isPolling();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void getDiscoveredConnectionParams(Set<ConnectionParams> allDevices) {
        // Adds nothing unless the poller is running, so the simulated devices drop out of this
        // list after stopDiscovery.
        if (isDiscovering()) {
            allDevices.add(mParamsHrm);
            allDevices.add(mParamsFootpod);
            allDevices.add(mParamsRpm);
            allDevices.add(mParamsBlueSc);
            allDevices.add(mParamsPwrSpdCad);
            allDevices.add(mParamsPwr);
            allDevices.add(mParamsRflktPlus);
        }
    }

    @Override
    public DiscoveryResult.DiscoveryResultCode startDiscovery(DiscoveryListener listener) {
        synchronized (ML) {
            // Only the first caller succeeds. The listener is set before the poller starts and
            // while the lock is held, so the first poll, which needs the same lock, already finds
            // it.
            if (null == (ML.discoveryListener)) {
                ML.discoveryListener = listener;
                mDiscoverPoller.start();
                return DiscoveryResult.DiscoveryResultCode.SUCCESS;
            }
            return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }
    }

    @Override
    public void stopDiscovery() {
        synchronized (ML) {
            ML.discoveryListener = null;
            // Clearing the listener under the lock means any poll that still runs after this
            // returns reads null and exits without callbacks.
            mDiscoverPoller.stop();
        }
    }

    private void onDiscoveryPoll() {
        // The listener is read once under the lock, so a stopDiscovery during a poll cannot leave
        // the remaining callbacks without a listener.
        synchronized (ML) {
            DiscoveryListener listener = ML.discoveryListener;
            if (listener == null) {
                return;
            }
            // These callbacks run while ML is held, so a listener that blocks here also blocks
            // startDiscovery and stopDiscovery on other threads.
            listener.onDeviceDiscovered(mParamsHrm);
            listener.onDeviceDiscovered(mParamsRflktPlus);
            listener.onDeviceDiscovered(mParamsFootpod);
            listener.onDeviceDiscovered(mParamsRpm);
            listener.onDeviceDiscovered(mParamsBlueSc);
            listener.onDeviceDiscovered(mParamsPwr);
            listener.onDeviceDiscovered(mParamsPwrSpdCad);
        }
    }
}
