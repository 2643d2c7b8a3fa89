package com.prinonor.connector.listeners.discovery;

import com.prinonor.connector.conn.connections.params.ConnectionParams;

/**
 * Callback interface for receiving discovery events.
 */
public interface DiscoveryListener {

    /**
     * A Device descriptor involving a device's identifying characteristics was just discovered.
     *
     * @param deviceInfo information of the newly discovered device
     */
    void onDeviceDiscovered(ConnectionParams deviceInfo);

    /**
     * A previously discovered device is no longer visible.
     *
     * @param mDeviceInfo information of the lost discoverable device
     */
    void onDiscoveredDeviceLost(ConnectionParams mDeviceInfo);

    /**
     * The Received Signal Strength Indication of an advertisement packet received from the remote device has changed.
     *
     * @param deviceInfo information of the discovered device
     * @param rssi       the reported signal strength
     */
    void onDiscoveredDeviceRssiChanged(ConnectionParams deviceInfo, int rssi);
}
