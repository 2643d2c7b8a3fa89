/*
 * Keeps the feature flags of a cycling power sensor and exposes them as the CyclingPowerFeature
 * capability. processPacket copies the flags from each received feature packet into a local array,
 * and isFeatureSupported answers from that array, so every flag reads false until the first packet
 * arrives. sendReadPowerFeature only queues a read on the GATT state machine and does not return
 * the flags.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.CyclingPowerFeature;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.conn.devices.btle.BTLEGattSM;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm.CyclingPowerFeaturePacket;

public class CyclingPowerFeatureHelper extends CharacteristicHelper implements CyclingPowerFeature {
    private static final Logger L = new Logger("CyclingPowerFeatureHelper");
    private final BTLEGattSM mBtleGatt;
    private final BTLECharacteristic.Type mPowerFeature;
    /**
     * One slot per PowerFeatures constant ordered before RESERVED, indexed by ordinal, so RESERVED
     * and any constant after it have no slot.
     */
    private boolean[] features = new boolean[CyclingPowerFeaturePacket.PowerFeatures.RESERVED.ordinal()];

    public CyclingPowerFeatureHelper(Observer observer, BTLECharacteristic.Type powerFeature, BTLEGattSM btleGatt) {
        super(observer);
        mPowerFeature = powerFeature;
        mBtleGatt = btleGatt;
    }

    @Override
    protected void clearListeners() {

    }

    /**
     * Copies the feature bits of a received power feature packet.
     *
     * @param packet
     */
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.CyclingPowerFeaturePacket)) {
            CyclingPowerFeaturePacket packet1 = (CyclingPowerFeaturePacket) packet;
            // Copies only the first features.length bits of the packet, replacing every earlier
            // value, so flags missing from a later packet are not kept.
            for (int i = 0; i < features.length; i++) {
                features[i] = packet1.featureBits[i];
            }
        }
    }

    @Override
    public boolean isFeatureSupported(CyclingPowerFeaturePacket.PowerFeatures feature) {
        // DISTRIBUTED_SYSTEM is answered from the DISTRIBUTED_SYSTEM_B2 slot and never from its
        // own ordinal.
        if (feature == CyclingPowerFeaturePacket.PowerFeatures.DISTRIBUTED_SYSTEM) {
            // distributed system support is reported by the second bit
            if (this.features[CyclingPowerFeaturePacket.PowerFeatures.DISTRIBUTED_SYSTEM_B2.ordinal()]) {
                return true;
            } else return false;
        }

        return features[feature.ordinal()];
    }

    /**
     * @return true if the read was queued
     */
    @Override
    public boolean sendReadPowerFeature() {
        // Returns true as soon as the read is queued, not when an answer comes back.
        if (mBtleGatt != null) {
            L.i("Sending power feature read");
            mBtleGatt.queueRead(mPowerFeature);
            return true;
        }
        L.w("Could not send power feature read");
        return false;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.CyclingPowerFeature);
    }
}
