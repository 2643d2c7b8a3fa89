package com.prinonor.connector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prinonor.common.android.AppEnv;
import com.prinonor.common.log.Logger;
import com.prinonor.common.threading.Handler;
import com.prinonor.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.prinonor.connector.HardwareConnectorTypes.NetworkType;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.stacks.Stack;
import com.prinonor.connector.conn.stacks.btle.BTLEStack;
import com.prinonor.connector.conn.stacks.internal.InternalStack;
import com.prinonor.connector.conn.stacks.internal.SIMStack;
import com.prinonor.connector.conn.stacks.internal.StubStack;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.prinonor.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.prinonor.connector.util.CmdQueue;
import com.prinonor.connector.util.Features;
import com.prinonor.connector.util.btle.BTLEChecker;
import com.prinonor.connector.util.btle.BTLEChecker.BTLEStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.prinonor.connector.util.Features.Type.DISABLE_ANT_STACK;
import static com.prinonor.connector.util.Features.Type.DISABLE_BTLE_STACK;
import static com.prinonor.connector.util.Features.Type.ENABLE_SIM_STACK;

/**
 * Owns one Stack per registered NetworkType and routes each call to a stack by network type.
 * Discovery, connect and disconnect calls throw IllegalStateException once shutdown has run.
 */
public class HardwareConnector {

    private static final Logger L = new Logger("HardwareConnector");
    private static final String VERSION = "1.6.0.0";

    public interface Listener {
        void onHardwareConnectorStateChanged(NetworkType type, HardwareConnectorState state);

        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion);
    }

    /**
     * Guards the context under its own monitor. A null context marks this connector as shut down.
     */
    private final MustLock mLock;
    private final Listener mListener;
    private final Handler mCallbackHandler;

    public String getVersion() {
        return VERSION;
    }

    /**
     * Returns the host app's version name, or null when the package lookup fails.
     */
    public String getApiVersion() {
        // on Android version name == API version
        String apiVersion = null;
        try {
            synchronized (mLock) {
                if (mLock.context == null)
                    return null;
                PackageInfo packageInfo = mLock.context.getPackageManager().getPackageInfo(mLock.context.getPackageName(), 0);
                apiVersion = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apiVersion;
    }

    // Keeps a reference to all registered network stacks
    private final Map<NetworkType, Stack> mStacks = new HashMap<NetworkType, Stack>();

    /**
     * Stack callbacks are reposted to mCallbackHandler, so the Listener is invoked through that
     * handler and not directly by the stack.
     */
    private final Stack.Observer mStackObserver = new Stack.Observer() {

        @Override
        public void onHardwareStateChanged(Stack stack, final HardwareConnectorState state) {
            L.d("<< onHardwareStateChanged", stack.getNetworkType(), state);
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onHardwareConnectorStateChanged(stack.getNetworkType(), state);
                }
            });
        }

        @Override
        public void onFirmwareUpdateRequired(Stack stack, final SensorConnection sensorConnection, final String currentVersion, final String recommendedVersion) {
            L.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onFirmwareUpdateRequired(sensorConnection, currentVersion, recommendedVersion);
                }
            });
        }
    };

    /**
     * @param context  If your Android application context,
     *                 using the activity context could lead to leaks.
     * @param listener A method that will be called when the {@link HardwareConnectorState} of
     *                 an associated network changes.
     * @throws IllegalArgumentException if {@code context} or {@code listener} are {@code null}.
     */
    public HardwareConnector(Context context, Listener listener) {
        mCallbackHandler = new Handler(L.getTag());
        if (context == null || listener == null)
            throw new IllegalArgumentException();

        // The command queue is started before any stack is created; shutdown stops it again.
        CmdQueue.start();

        mLock = new MustLock();
        // Only the application context is kept, whatever context the caller passes in.
        mLock.context = context.getApplicationContext();
        L.i("construct SDK:          ", Build.VERSION.SDK_INT);
        L.i("construct MANUFACTURER: ", Build.MANUFACTURER);
        L.i("construct MODEL:        ", Build.MODEL);
        L.i("construct API           ", getVersion());
        L.i("construct APP:          ", mLock.context.getPackageName());
        try {
            PackageInfo packageInfo = mLock.context.getPackageManager().getPackageInfo(mLock.context.getPackageName(), 0);
            L.i("construct APP.VER.NAME: ", packageInfo.versionName);
            L.i("construct APP.VER.CODE: ", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            L.e("construct NameNotFoundException", e.getMessage());
            e.printStackTrace();
        }
        // Runs before any stack is built, so a debug build that lacks a permission fails here.
        checkPermissions(mLock.context);
        mListener = listener;

        BTLEStatus btleStatus = BTLEChecker.checkStatus(mLock.context);
        L.i("construct BTLE Status", btleStatus);
        // BTLE always gets an entry, falling back to a stub, so it reports a hardware state even
        // on devices without support.
        if (btleStatus.isSupported()) {
            mStacks.put(NetworkType.BTLE, new BTLEStack(mLock.context, mStackObserver));
        } else {
            // Without BTLE support a stub implementation is used.
            L.e("construct creating StubStack for BTLE");
            mStacks.put(NetworkType.BTLE, new StubStack(mLock.context, NetworkType.BTLE, mStackObserver));
        }

        L.e("construct creating StubStack for GPS");
        mStacks.put(NetworkType.GPS, new StubStack(mLock.context, NetworkType.GPS, mStackObserver));

        L.e("construct creating StubStack for ANT");
        mStacks.put(NetworkType.ANT, new StubStack(mLock.context, NetworkType.ANT, mStackObserver));

        // INTERNAL and SIM are registered unconditionally. SIM discovery is still gated by the
        // ENABLE_SIM_STACK feature.
        mStacks.put(NetworkType.INTERNAL, new InternalStack(mLock.context, mStackObserver));
        mStacks.put(NetworkType.SIM, new SIMStack(mLock.context, mStackObserver));

        // Notify the states of all the registered stacks
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Stack stack : mStacks.values()) {
                    mStackObserver.onHardwareStateChanged(stack, stack.getHardwareState());
                }
            }
        });
    }

    /**
     * Starts device discovery for all networks.
     *
     */
    public DiscoveryResult startDiscovery(DiscoveryListener listener) {
        // NetworkType.VALUES holds every network type, including those skipped by the feature
        // flags below.
        return startDiscovery(listener, NetworkType.VALUES);
    }

    /**
     * Starts device discovery for specific {@link NetworkType}s.
     *
     */
    public DiscoveryResult startDiscovery(DiscoveryListener listener, NetworkType... networks) {
        L.i("startDiscovery", Arrays.toString(networks));
        // Throws IllegalStateException after shutdown.
        checkState();

        Map<NetworkType, DiscoveryResultCode> results = new HashMap<NetworkType, DiscoveryResultCode>();
        for (NetworkType type : networks) {
            Stack stack = mStacks.get(type);

            // A network switched off by a feature flag is skipped and gets no entry in the result
            // map rather than a result code.
            if (type.isSim() && !Features.isEnabled(ENABLE_SIM_STACK)) {
                L.i("startDiscovery SIM stack disabled");
                continue;
            }

            if (type.isAnt() && Features.isEnabled(DISABLE_ANT_STACK)) {
                L.i("startDiscovery ANT stack disabled");
                continue;
            }

            if (type.isBtle() && Features.isEnabled(DISABLE_BTLE_STACK)) {
                L.i("startDiscovery BTLE stack disabled");
                continue;
            }
            // Each stack reports its own code, so one result can mix outcomes across networks.
            results.put(type, stack.startDiscovery(listener));
        }
        return new DiscoveryResult(results);
    }

    /**
     * Return the {@link SensorConnection} of the device with connection parameters {@code
     * connectionParams}.
     *
     * @param connectionParams The connection parameters
     * @return The {@link SensorConnection} from the stack of the network of {@code connectionParams}.
     * @throws IllegalArgumentException if {@code connectionParams} is null
     */
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        if (connectionParams == null)
            throw new IllegalArgumentException();
        NetworkType type = connectionParams.getNetworkType();
        // The stack is chosen by the network type carried in connectionParams.
        return mStacks.get(type).getSensorConnection(connectionParams);
    }

    /**
     * Gets all the connection parameters from any of the discovered sensors.
     * Before calling this method you should make sure that you have successfully
     * run a {@link #startDiscovery(DiscoveryListener)}.
     *
     * @return {@link Set} of {@link ConnectionParams}
     */
    public Collection<ConnectionParams> getDiscoveredConnectionParams() {
        // A set, so params that several stacks report equally appear only once.
        Set<ConnectionParams> result = new HashSet<ConnectionParams>();
        for (Stack stack : mStacks.values())
            stack.getDiscoveredConnectionParams(result);
        return result;
    }

    /**
     * Adds all the connection parameters from any of the discovered sensors to {@code
     * connectionParams}.
     * Before calling this method you should make sure that you have successfully
     * run a {@link #startDiscovery(DiscoveryListener)}.
     *
     * @param connectionParams Set to fill {@link ConnectionParams} to
     */
    public void getDiscoveredConnectionParams(Set<ConnectionParams> connectionParams) {
        // Adds to the caller's set without clearing it, so existing entries stay.
        for (Stack stack : mStacks.values())
            stack.getDiscoveredConnectionParams(connectionParams);
    }

    /**
     * Returns {@code true} if any of the networks has discovery in progress.
     *
     */
    public boolean isDiscovering() {
        // Returns true as soon as any stack reports discovery.
        for (Stack stack : mStacks.values()) {
            if (stack.isDiscovering())
                return true;
        }
        return false;
    }

    /**
     * Returns {@code true} if the network associated to networkType
     * has discovery in progress.
     *
     * @param networkType
     * @return true is networkType has discovery in progress.
     */
    public boolean isDiscovering(NetworkType networkType) {
        return mStacks.get(networkType).isDiscovering();
    }

    /**
     * Stops device discovery for all networks.
     */
    public void stopDiscovery() {
        L.i("stopDiscovery");
        checkState();
        // Unlike startDiscovery, no feature flags are checked here; every registered stack is told
        // to stop.
        for (Stack stack : mStacks.values())
            stack.stopDiscovery();
    }

    /**
     * Stops device discovery for specific networks.
     *
     * @param networks One or more {@link NetworkType}s.
     */
    public void stopDiscovery(NetworkType... networks) {
        L.i("stopDiscovery", Arrays.toString(networks));
        checkState();
        for (NetworkType type : networks)
            mStacks.get(type).stopDiscovery();
    }

    /**
     * Disconnects from all devices.
     */
    public void disconnectAllSensors() {
        L.i("disconnectAllSensors");
        checkState();
        for (Stack stack : mStacks.values())
            stack.disconnectAll();
    }

    /**
     * Returns the {@link HardwareConnectorState} of the network.
     *
     * @param networkType {@link NetworkType}
     * @return {@link HardwareConnectorState}
     * @throws IllegalArgumentException if networkType is null
     */
    public HardwareConnectorState getHardwareConnectorState(NetworkType networkType) {
        if (networkType == null)
            throw new IllegalArgumentException();
        return mStacks.get(networkType).getHardwareState();
    }

    /**
     * Requests to connect to the specified device.
     *
     * @param connectionParams The connection parameters of the device.
     * @param listener         A callback to invoke when the state of the related
     *                         {@link SensorConnection} changes.
     * @return The {@link SensorConnection} of the specified device.
     * @throws IllegalArgumentException if {@code connectionParams} is null
     */
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener) {
        L.i("requestSensorConnection", connectionParams);
        checkState();
        if (connectionParams == null)
            throw new IllegalArgumentException();
        final NetworkType networkType = connectionParams.getNetworkType();
        return mStacks.get(networkType).requestSensorConnection(connectionParams, listener);
    }

    /**
     * Returns all the available {@link SensorConnection}s.
     *
     * @return A collection of {@link SensorConnection}
     */
    public Collection<SensorConnection> getSensorConnections() {
        // Connections from all stacks are concatenated without removing duplicates.
        Collection<SensorConnection> result = new ArrayList<SensorConnection>();
        for (Stack stack : mStacks.values())
            result.addAll(stack.getSensorConnections());
        return result;
    }

    /**
     * Returns {@code true} if this API has been initialized and not
     * subsequently shutdown using {@link #shutdown()}.
     *
     * @return {@code true} if this API has been initialized and not
     * subsequently shutdown using {@link #shutdown()},
     * {@code false} otherwise.
     */
    public boolean isInitialized() {
        // Reads under the same lock that shutdown writes under.
        synchronized (mLock) {
            return mLock.context != null;
        }
    }

    /**
     * Shutdowns this API, releasing system resources if needed.
     */
    public void shutdown() {
        boolean shutdown;
        // The check and the clear happen together under the lock, so when calls race only one of
        // them shuts the stacks down.
        synchronized (mLock) {
            // We only shutdown if we are currently initialized
            if (mLock.context != null) {
                mLock.context = null;
                shutdown = true;
            } else {
                shutdown = false;
            }
        }

        if (shutdown) {
            L.i("shutdown");
            // The context is already null at this point, so checkState rejects new calls while the
            // stacks shut down.
            for (Stack stack : mStacks.values())
                stack.shutdown();
        } else
            L.w("shutdown already shutdown");

        // Runs on every call, including a repeated shutdown.
        CmdQueue.stop();
    }

    private void checkState() {
        if (!isInitialized())
            throw new IllegalStateException("HardwareConnector is shutdown");
    }

    private static class MustLock {
        Context context = null;
    }

    private static void checkPermissions(final Context context) {
        // Only checked in debug builds; other builds skip the check entirely.
        if (AppEnv.isDebug(context)) {
            final int sdk = Build.VERSION.SDK_INT;
            boolean ok = true;
            // Every permission is checked before failing, so the log lists each missing one, not
            // just the first.
            for (String permission : new String[]{
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.WAKE_LOCK",
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE"
            }) {
                if (!AppEnv.hasPermission(context, permission)) {
                    L.e("checkPermissions missing permission", permission);
                    ok = false;
                }
            }
            // AssertionError is an Error, so catch (Exception) around the constructor does not
            // catch it.
            if (!ok)
                throw new AssertionError("Missing permissions, check log");
        }
    }
}
