/*
 * Offers reads of a cycling power sensor's location characteristic as the
 * CyclingPowerSensorLocation capability. The read is only queued on the GATT state machine, and
 * processPacket ignores every packet, so this class never stores or reports a location.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.CyclingPowerSensorLocation;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.conn.devices.btle.BTLEGattSM;
import com.prinonor.connector.packets.Packet;

public class CyclingPowerSensorLocationHelper extends CharacteristicHelper implements CyclingPowerSensorLocation {
    private static final Logger L = new Logger("CyclingPowerSensorLocationHelper");
    private BTLECharacteristic mSensorLocation;
    private BTLEGattSM mGatt;

    public CyclingPowerSensorLocationHelper(Observer observer, BTLECharacteristic sensorLocation, BTLEGattSM gatt) {
        super(observer);
        mSensorLocation = sensorLocation;
        mGatt = gatt;
    }

    @Override
    protected void clearListeners() {

    }

    @Override
    public void processPacket(Packet packet) {
        // sensor location packets are not handled
    }

    @Override
    public boolean sendReadSensorLocation() {
        if (mGatt != null) {
            L.i("Sending sensor location read");
            // The characteristic object is used only for its type, which is what the GATT queue
            // takes, and it must be non-null whenever a GATT is given.
            mGatt.queueRead(mSensorLocation.getType());
            return true;
        }
        L.w("Could not send sensor location read");
        return false;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        // The capability is registered after the base class has handled the connection.
        registerCapability(Capability.CapabilityType.CyclingPowerSensorLocation);
    }

}
