/*
 * Pairs an Android GATT descriptor with the Type that names it, so callers can branch on the kind
 * instead of comparing UUIDs. getUuid reads the wrapped descriptor's own UUID, not the one held by
 * the Type.
 */
package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Wraps a raw GATT descriptor of a known {@link Type}.
 */
public class BTLEDescriptor {

    private final BluetoothGattDescriptor mDescriptor;
    private final Type mType;

    /**
     * Package-private, so only this package creates wrappers, and nothing here checks that the
     * descriptor's UUID matches the type's UUID.
     */
    BTLEDescriptor(BluetoothGattDescriptor descriptor, Type type) {
        mDescriptor = descriptor;
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        return mDescriptor.getUuid();
    }

    public BluetoothGattDescriptor getRawDescriptor() {
        return mDescriptor;
    }

    public enum Type {
        CLIENT_CHARACTERISTIC_CONFIGURATION(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        private final UUID uuid;

        Type(UUID uuid) {
            this.uuid = uuid;
        }

        public UUID getUuid() {
            return uuid;
        }
    }
}
