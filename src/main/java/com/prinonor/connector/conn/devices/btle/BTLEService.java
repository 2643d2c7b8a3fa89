/*
 * Wraps an Android GATT service only when the 16-bit short code taken from its UUID appears in the
 * Type table, and null is returned otherwise. The wrapper keeps only the characteristics for which
 * BTLECharacteristic.create returns non-null. Type maps codes to constants through a lookup built
 * once in a static block, and it can also build a full 128-bit UUID by placing a code into a fixed
 * base string.
 */
package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.prinonor.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BTLEService {

    private final Logger L;
    private final BluetoothGattService mService;
    private final Collection<BTLECharacteristic> mBTLECharacteristics;
    private final Type mType;

    public static BTLEService create(BluetoothGattService service) {
        try {
            // Characters 4 to 7 of the canonical UUID string are the short code. For example
            // "0000180d-0000-1000-8000-00805f9b34fb" yields "180d", which parses as 0x180d and
            // maps to HEARTRATE. Only these four characters are compared, so the rest of the UUID
            // does not affect the match.
            String shortUuidWithLeadingZeros = service.getUuid().toString().substring(4, 8);
            int shortUuidCode = Integer.parseInt(shortUuidWithLeadingZeros, 16);
            Type type = Type.fromCode(shortUuidCode);
            if (type != null) {
                return new BTLEService(service, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means either an unknown code or a failure, so callers must check for null.
        return null;
    }

    private BTLEService(BluetoothGattService service, Type type) {
        mService = service;
        mType = type;
        // The log tag carries the service type, so each service's messages can be told apart.
        L = new Logger("BTLEService " + mType);
        L.d("alloc-construct");

        // wrap the supported characteristics of this service
        List<BTLECharacteristic> characteristics = new ArrayList<>();
        List<BluetoothGattCharacteristic> bluetoothChars = service.getCharacteristics();
        for (BluetoothGattCharacteristic bluetoothChar : bluetoothChars) {
            BTLECharacteristic btleChar = BTLECharacteristic.create(bluetoothChar);
            if (btleChar != null) {
                characteristics.add(btleChar);
            } else {
                L.w("Unsupported characteristic " + bluetoothChar.getUuid());
            }
        }
        // Exposed as an unmodifiable view over a list that no other code holds, so callers cannot
        // change the set of characteristics.
        mBTLECharacteristics = Collections.unmodifiableCollection(characteristics);
    }

    public Collection<BTLECharacteristic> getCharacteristics() {
        return mBTLECharacteristics;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        return mService.getUuid();
    }

    public BluetoothGattService getService() { return mService; }

    @Override
    public String toString() {
        return mType.toString();
    }

    public enum Type {
        GENERAL(0x1800),
        GENERIC(0x1801),
        DEVICE(0x180a),
        BATTERY(0x180f),
        HEARTRATE(0x180d),
        LINK_LOSS(0x1803),
        TX_POWER(0x1804),
        THERMOMETER(0x1809),
        BLOOD_PRESSURE(0x1810),
        BLOOD_GLUCOSE(0x1808),
        CYC_SPEED_CADENCE(0x1816),
        CYC_POWER_METER(0x1818),
        RUN_SPEED_CADENCE(0x1814),
        FIRMWARE(0xEE01),
        DISPLAY(0xEE02),
        DATA_TRANSFER(0xEE03),
        SCALE(0x1901),
        IMMEDIATE_ALERT(0x1802),
        NORDIC_DFU(0xFE59),
        BOLT(0xEE06),
        GYMCONNECT(0xEE07),
        STAGES(0xFE01)
        ;

        /**
         * Maps each int code to its constant and returns null for codes not registered.
         */
        private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<>();
        static {
            for (Type code : values()) {
                if (code.code == 0) {
                    // a code of 0 is never registered in the lookup
                    continue;
                }
                CODE_LOOKUP.put(code.code, code);
            }
        }

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code not in the enum, for example 0x1805.
         */
        public static Type fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        public UUID getWahooUuid() {
            // The code is zero-padded to four uppercase hex digits, so DEVICE 0x180a becomes
            // "180A" and DISPLAY 0xEE02 gives a UUID starting "A026EE02".
            return UUID.fromString("A026" + String.format("%04x", code).toUpperCase(Locale.US) + "-0A7D-4AB3-97FA-F1500F9FEB8B");
        }
    }
}
