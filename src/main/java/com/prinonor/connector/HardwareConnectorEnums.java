package com.prinonor.connector;

import android.util.SparseArray;

public class HardwareConnectorEnums {

    /**
     * Codes are explicit ints, so reordering the constants does not change them.
     */
    public enum SensorConnectionState {

        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3);

        public static final SensorConnectionState[] VALUES = values();
        private static SparseArray<SensorConnectionState> CODE_LOOKUP = new SparseArray<SensorConnectionState>();

        static {
            // Runs once when the class loads. A duplicate code throws AssertionError and the enum
            // cannot be used.
            for (final SensorConnectionState	value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0)
                    throw new AssertionError("Non unique code");
                CODE_LOOKUP.put(value.code, value);
            }
        }

        private final int code;

        SensorConnectionState(int code) { this.code = code; }

        public int getCode() { return code; }

        public static SensorConnectionState fromCode(int code) {
            // Unknown codes return null.
            return CODE_LOOKUP.get(code);
        }

        public boolean isConnecting() { return this == CONNECTING; }
        public boolean isDisconnecting() { return this == DISCONNECTING; }
        public boolean isConnected() { return this == CONNECTED; }
        public boolean isDisconnected() { return this == DISCONNECTED; }
    }

    /**
     * Represents different state of the hardware network adapter.
     *
     */
    public enum HardwareConnectorState {
        /**
         * Indicates that the network hardware is ready to use.
         *
         */
        HARDWARE_READY((byte)0),
        /**
         * Indicates that the device running the application doesn't
         * support the network.
         *
         */
        HARDWARE_NOT_SUPPORTED((byte) 1),
        /**
         * Indicates that currently the network hardware is not enabled.
         *
         */
        HARDWARE_NOT_ENABLED((byte)2);

        public static final HardwareConnectorState[] VALUES = values();

        /**
         * Check if the device is ready to start a device discovery
         */
        public boolean ready() { return this == HARDWARE_READY; }

        /**
         * Return true if the network is not necessarily enabled by the user
         * but hardware is tout court.
         */
        public boolean isSupported() { return this != HARDWARE_NOT_SUPPORTED; }

        private final byte mCode;

        /**
         * The constants pass byte values, which are widened to int here and narrowed back to byte.
         */
        private HardwareConnectorState(int code) {
            mCode = (byte) code;
        }

        /**
         * Returns an unique code that can be used to identify
         * this state.
         */
        public byte getCode() { return mCode; }

        /**
         * Returns the {@link HardwareConnectorState} associated with
         * {@code code} or {@code null} if it doesn't match any.
         *
         * @param code a {@link HardwareConnectorState#getCode() unique code state identifier}.
         * @return {@link #getCode()}
         */
        public static HardwareConnectorState fromCode(int code) {
            // Linear scan over three values. The int argument is compared with the widened byte,
            // so anything but 0, 1 or 2 returns null.
            for (HardwareConnectorState desc : VALUES) {
                if (desc.getCode() == code)
                    return desc;
            }
            return null;
        }
    }

    /**
     * The possible errors that can occur connecting to a sensor.
     *
     */
    public enum SensorConnectionError {

        /**
         * Declared without codes, and there is no fromCode lookup for them.
         */
        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
        BTLE_READ_CHARACTERISTICS_ERROR,
        BTLE_WRITE_DESCRIPTOR_ERROR,
        BTLE_DISCOVER_SERVICES_FAILURE,
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        BTLE_CONNECTION_LOST,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_CONNECT_GATT_EXCEPTION,
        BTLE_UNEXPECTED_DISCONNECT,
        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,
        BTLE_DISABLED,
        BTLE_DESCRIPTOR_SET_VALUE_ERROR,
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
        BTLE_INTERUPTED,
        BTLE_UNEXPECTED_DFU_DEVICE,
        BTLE_WRITE_CHARACTERISTICS_ERROR,
    }

}
