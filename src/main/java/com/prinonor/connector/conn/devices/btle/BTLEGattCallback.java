/*
 * Moves every GATT callback off the Bluetooth callback thread onto one private HandlerThread, then
 * calls the matching abstract hook there. Because all posts go to a single looper, subclass hooks
 * run one at a time in the order the callbacks arrived. Characteristic and descriptor UUIDs, and
 * characteristic values, are read on the callback thread before posting, so the hooks get plain
 * values and never touch the shared characteristic objects. The thread starts in the constructor,
 * and stop() ends delivery.
 */
package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.UUID;

abstract class BTLEGattCallback extends BluetoothGattCallback {

    /**
     * One thread serves each instance, so hooks never run concurrently with each other.
     */
    private final HandlerThread handlerThread = new HandlerThread("BTLEGattCallback");
    private final Handler handler;

    /**
     * Each hook below runs on the handler thread, never on the thread that delivered the Bluetooth
     * callback.
     */
    protected abstract void onCharChanged(final BluetoothGatt gatt, final UUID charUuid, final byte[] bytes);
    protected abstract void onCharRead(final BluetoothGatt gatt, final UUID charUuid, final int status, final byte[] bytes);
    protected abstract void onCharWrite(final BluetoothGatt gatt, final UUID charUuid, final int status);
    protected abstract void onConnectionStateChanged(final BluetoothGatt gatt, final int status, final int newState);
    protected abstract void onDescripWrite(final BluetoothGatt gatt, final UUID charUuid, final UUID descUuid, final int status);
    protected abstract void onRssiRead(BluetoothGatt mBluetoothGatt, int rssi, int status);
    protected abstract void onServDiscovered(BluetoothGatt mBluetoothGatt, int status);

    /**
     * The thread must be started before getLooper() is called, since getLooper() returns null for
     * a thread that is not alive.
     */
    BTLEGattCallback() {
        this.handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * After quit(), messages still queued are dropped and later posts fail, so no further hooks
     * run for this instance.
     */
    public void stop() {
        handlerThread.quit();
    }

    @Override
    public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final UUID charUuid = characteristic.getUuid();
        final byte[] bytes = characteristic.getValue();
        // The value is copied now because the characteristic object is shared and its value can
        // change before the posted task runs. A null value becomes an empty array, so
        // onCharChanged never receives null.
        final byte[] btleBytes = (bytes != null ? Arrays.copyOf(bytes, bytes.length) : new byte[0]);
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCharChanged(gatt, charUuid, btleBytes);
            }
        });
    }

    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        final UUID charUuid = characteristic.getUuid();
        final byte[] bytes = characteristic.getValue();
        // Copied and null-defaulted for the same reason as in onCharacteristicChanged.
        final byte[] btleBytes = (bytes != null ? Arrays.copyOf(bytes, bytes.length) : new byte[0]);
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCharRead(gatt, charUuid, status, btleBytes);
            }
        });
    }

    @Override
    public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // A write result carries no value, so only the UUID is captured.
        final UUID charUuid = characteristic.getUuid();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCharWrite(gatt, charUuid, status);
            }
        });
    }

    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // Only the gatt reference and primitives are passed, so nothing needs copying.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onConnectionStateChanged(gatt, status, newState);
            }
        });
    }

    @Override
    public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // The parent characteristic's UUID is captured too, so the hook can tell which
        // characteristic the written descriptor belongs to.
        final UUID charUuid = descriptor.getCharacteristic().getUuid();
        final UUID descUuid = descriptor.getUuid();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDescripWrite(gatt, charUuid, descUuid, status);
            }
        });
    }

    @Override
    public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRssiRead(gatt, rssi, status);
            }
        });
    }

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onServDiscovered(gatt, status);
            }
        });
    }
}
