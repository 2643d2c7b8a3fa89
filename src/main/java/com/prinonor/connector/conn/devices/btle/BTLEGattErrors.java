/*
 * Holds numeric GATT status codes and turns a status into the connector's connection-error enum.
 */
package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;

import com.prinonor.connector.HardwareConnectorEnums;

/**
 * GATT error codes
 */
class BTLEGattErrors {

    static final int GATT_NO_RESOURCES = 0x80;
    static final int GATT_INTERNAL_ERROR = 0x81;
    static final int GATT_WRONG_STATE = 0x82;
    static final int GATT_DB_FULL = 0x83;
    static final int GATT_BUSY = 0x84;
    static final int GATT_ERROR = 0x85;
    static final int GATT_CMD_STARTED = 0x86;
    static final int GATT_ILLEGAL_PARAMETER = 0x87;
    static final int GATT_PENDING = 0x88;
    static final int GATT_AUTH_FAIL = 0x89;
    static final int GATT_MORE = 0x8a;
    static final int GATT_INVALID_CFG = 0x8b;
    static final int GATT_SERVICE_STARTED = 0x8c;
    /**
     * This constant shares the value 0 with BluetoothGatt.GATT_SUCCESS.
     */
    static final int GATT_ENCRYPTED_MITM = 0;
    static final int GATT_ENCRYPTED_NO_MITM = 0x8d;
    static final int GATT_NOT_ENCRYPTED = 0x8e;

    /**
     * Only two codes get a specific error, and every other value, including 0 and the remaining
     * constants here, becomes UNKNOWN. For example 0x8d gives BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
     * BluetoothGatt.GATT_FAILURE (0x101) gives BTLE_CONNECT_GATT_FAILURE, and 0x85 gives
     * BTLE_CONNECT_GATT_UNKNOWN_ERROR.
     */
    static HardwareConnectorEnums.SensorConnectionError getSensorConnectionError(int gattErrorCode) {
        switch (gattErrorCode) {
            case BTLEGattErrors.GATT_ENCRYPTED_NO_MITM:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
            case BluetoothGatt.GATT_FAILURE:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
            default:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
        }
    }
}
