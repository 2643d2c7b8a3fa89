package com.prinonor.connector.util.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether this phone has Bluetooth and Bluetooth LE, and whether the adapter is on.
 */
public class BTLEChecker {

    public enum BTLEStatus {
        BTLE_ENABLED,
        BTLE_NOT_ENABLED,
        BTLE_NOT_SUPPORTED,
        BT_NOT_SUPPORTED;

        /**
         * Bluetooth LE is present, whether or not it is switched on.
         */
        public boolean isSupported() {
            return this == BTLE_ENABLED || this == BTLE_NOT_ENABLED;
        }
    }

    public static BTLEStatus checkStatus(Context context) {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            return BTLEStatus.BT_NOT_SUPPORTED;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BTLEStatus.BTLE_NOT_SUPPORTED;
        }
        return adapter.isEnabled() ? BTLEStatus.BTLE_ENABLED : BTLEStatus.BTLE_NOT_ENABLED;
    }

    public static boolean isEnabled(Context context) {
        return checkStatus(context) == BTLEStatus.BTLE_ENABLED;
    }
}
