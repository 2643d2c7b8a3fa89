/*
 * Turns numeric Android Bluetooth codes into readable names for log lines. Three methods are
 * switch tables whose default case builds a name from a prefix and the number, so none of them
 * returns null or throws for an unknown code. The properties method works differently: it tests
 * each known flag bit and joins the names of the bits that are set.
 */
package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;

/**
 * Names of GATT and scan codes, for logs. An unknown code gives its number.
 */
public class BTLEStrings {

    /**
     * Mixes platform BluetoothGatt constants with BTLEGattErrors constants in one switch; Java
     * rejects duplicate case labels, so the two sets cannot share a value without a compile error.
     */
    public static String gattStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "GATT_INSUFFICIENT_ENCRYPTION";
            case BTLEGattErrors.GATT_NO_RESOURCES: return "GATT_NO_RESOURCES";
            case BTLEGattErrors.GATT_INTERNAL_ERROR: return "GATT_INTERNAL_ERROR";
            case BTLEGattErrors.GATT_WRONG_STATE: return "GATT_WRONG_STATE";
            case BTLEGattErrors.GATT_DB_FULL: return "GATT_DB_FULL";
            case BTLEGattErrors.GATT_BUSY: return "GATT_BUSY";
            case BTLEGattErrors.GATT_ERROR: return "GATT_ERROR";
            case BTLEGattErrors.GATT_CMD_STARTED: return "GATT_CMD_STARTED";
            case BTLEGattErrors.GATT_ILLEGAL_PARAMETER: return "GATT_ILLEGAL_PARAMETER";
            case BTLEGattErrors.GATT_PENDING: return "GATT_PENDING";
            case BTLEGattErrors.GATT_AUTH_FAIL: return "GATT_AUTH_FAIL";
            case BTLEGattErrors.GATT_MORE: return "GATT_MORE";
            case BTLEGattErrors.GATT_INVALID_CFG: return "GATT_INVALID_CFG";
            case BTLEGattErrors.GATT_SERVICE_STARTED: return "GATT_SERVICE_STARTED";
            case BTLEGattErrors.GATT_ENCRYPTED_NO_MITM: return "GATT_ENCRYPTED_NO_MITM";
            case BTLEGattErrors.GATT_NOT_ENCRYPTED: return "GATT_NOT_ENCRYPTED";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE";
            // An unlisted status n gives "GATT_STATUS_" followed by n in decimal, with a minus
            // sign kept for negative codes.
            default: return "GATT_STATUS_" + status;
        }
    }

    /**
     * Same scheme for BluetoothProfile connection states, with "STATE_" plus the number for any
     * other value.
     */
    public static String gattConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "STATE_DISCONNECTING";
            default: return "STATE_" + state;
        }
    }

    /**
     * The set property flags joined by '|', e.g. 0x12 gives "READ|NOTIFY".
     */
    public static String gattCharacteristicProperties(int properties) {
        // flags and names are parallel arrays: names[i] labels bit flags[i], so a new flag needs
        // its name at the same index in the other array.
        final int[] flags = {BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
        // The order here is ascending bit value, so 0x0A gives "READ|WRITE" with READ first.
        final String[] names = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE",
                "SIGNED_WRITE", "EXTENDED_PROPS"};
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            // Bits that are not in the table are ignored, so 0, or a value with only unknown bits,
            // gives the empty string.
            if ((properties & flags[i]) != 0) {
                // The separator goes only before the second and later names, so there is never a
                // leading or trailing '|'.
                sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Scan start errors use the same pattern, falling back to "SCAN_FAILED_" plus the decimal
     * code.
     */
    public static String scanCallbackErrorCode(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED: return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: return "SCAN_FAILED_INTERNAL_ERROR";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES: return "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES";
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY: return "SCAN_FAILED_SCANNING_TOO_FREQUENTLY";
            default: return "SCAN_FAILED_" + errorCode;
        }
    }
}
