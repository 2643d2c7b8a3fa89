/*
 * Enables notifications for a cycling power vector characteristic and registers the
 * CyclingPowerVector capability on connection. Incoming vector packets are logged and not parsed
 * or passed to anyone.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.CyclingPowerVector;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.conn.devices.btle.BTLECommandSetNotifType;
import com.prinonor.connector.conn.devices.btle.BTLEGattSM;
import com.prinonor.connector.packets.Packet;

public class CyclingPowerVectorHelper extends CharacteristicHelper implements CyclingPowerVector {
    private static final Logger L = new Logger("CyclingPowerVectorHelper");

    public CyclingPowerVectorHelper(Observer observer, BTLECharacteristic powerVector, BTLEGattSM gatt) {
        super(observer);

        // Notification is requested once, while the helper is being built and only if the
        // characteristic supports it, so a characteristic without notify support gets no request.
        if (powerVector.supportsNotification()) {
            gatt.queueSetNotif(powerVector.getType(), BTLECommandSetNotifType.NOTIF);
        }
    }

    @Override
    protected void clearListeners() {

    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.CyclingPowerVectorPacket)) {
            // The packet is only logged.
            L.i("Received a power vector packet", packet);
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.CyclingPowerVector);
    }
}
