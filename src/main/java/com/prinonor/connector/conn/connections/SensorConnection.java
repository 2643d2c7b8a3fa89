package com.prinonor.connector.conn.connections;

import android.content.Context;

import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.devices.BaseDevice;

import java.util.Collection;

/**
 * SensorConnection represent a connection to a sensor device.
 *
 */
public interface SensorConnection {

	/**
	 * Listener receives state change notification for a given SensorConnection
	 * object.
	 * 
	 */
	public interface Listener {

		/**
		 * Trigger when a capability is detected on this SensorConnection.
		 * 
		 * @param connection the SensorConnection that detected a new Capability
		 * @param capabilityType the new Capability found on this SensorConnection
		 * 
		 * @see SensorConnection#getExpectedCapabilities()
		 * @see SensorConnection#getCurrentCapabilities()
		 */
		void onNewCapabilityDetected(SensorConnection connection, Capability.CapabilityType capabilityType);

		/**
		 * Trigger when the SensorConnection state has changed.
		 * 
		 * @see HardwareConnectorEnums.SensorConnectionState
		 * @see SensorConnection#getConnectionState()
		 */
		void onSensorConnectionStateChanged(SensorConnection connection,
				HardwareConnectorEnums.SensorConnectionState state);

		/**
		 * Trigger whenever an error has occurred during the communication process.
		 * 
		 * @see HardwareConnectorEnums.SensorConnectionError
		 */
		void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError error);

	}

	/**
	 * Observer for internal SensorConnection. There can be only one Observer per sensorConnection.
	 * 
	 * @hide
	 */
	public interface Observer {

		/**
		 * Triggered when a disconnect has been requested on the SensorConnection.
		 * 
		 * Special indication so the SensorConnection can be removed from the
		 * SensorConnectionSet.
		 * 
		 * @hide
		 */
		void onDeviceDisconnectRequested(SensorConnection connection);

		/**
		 * Trigger when the DeviceConnection state has changed.
		 * 
		 * @see HardwareConnectorEnums.SensorConnectionState
		 * @see SensorConnection#getConnectionState()
		 * 
		 * @hide
		 */
		void onSensorConnectionStateChanged(SensorConnection connection,
				HardwareConnectorEnums.SensorConnectionState state);

		/**
		 * When the Sensor attached to this SensorConnection needs to be updated.
		 * 
		 * @param currentVersion The current version
		 * @param requiredVersion The minimum version required
		 * 
		 * @hide
		 */
		void onFirmwareUpdateRequired(SensorConnection connection, String currentVersion, String requiredVersion);

	}

	/**
	 * Add a Listener to be notified of changes for this specific
	 * SensorConnection. Use
	 * {@link #removeListener(com.prinonor.connector.conn.connections.SensorConnection.Listener)}
	 * to remove an assigned listener.
	 * 
	 * @param listener the listener to add.
	 * 
	 * @see #removeListener(com.prinonor.connector.conn.connections.SensorConnection.Listener)
	 */
	void addListener(Listener listener);

	/**
	 * Disconnect from that given SensorConnection.
	 * 
	 * Also triggers
	 * {@link Observer#onDeviceDisconnectRequested(SensorConnection)}
	 * 
	 */
	void disconnect();

	/**
	 * Get the Connection parameters assigned to this SensorConnection.
	 * 
	 * @see ConnectionParams
	 */
	ConnectionParams getConnectionParams();

	/**
	 * Return the current state of this connection.
	 * 
	 * @see HardwareConnectorEnums.SensorConnectionState
	 */
	HardwareConnectorEnums.SensorConnectionState getConnectionState();

	/**
	 * Return the Context attached to this SensorConnection.
	 * 
	 * @hide (tentative)
	 */
	Context getContext();

	/**
	 * Return the capabilities currently detected on this SensorConnection.
	 * 
	 * @return Collection of available {@link Capability.CapabilityType}
	 * 
	 * @see #getExpectedCapabilities()
	 */
	Collection<Capability.CapabilityType> getCurrentCapabilities();

	/**
	 * Get the {@link Capability} for a specific {@link Capability.CapabilityType}.
	 * 
	 * @param capabilityType the capability requested
	 * 
	 * @see #getCurrentCapabilities()
	 */
	Capability getCurrentCapability(Capability.CapabilityType capabilityType);

	/**
	 * Return the internal BaseDevice of this SensorConnection.
	 * 
	 * @hide (tentative)
	 */
	BaseDevice getDevice();

	/**
	 * Get the Device name.
	 * 
	 * If you want to uniquely identify a SensorConnection, please use
	 * {@link #getId()}.
	 */
	String getDeviceName();

	/**
	 * List the expected capabilities for this SensorConnection, as stored in
	 * its {@link ConnectionParams}.
	 * 
	 * @return the Collection of {@link Capability.CapabilityType} compatible with this
	 *         SensorConnection.
	 * 
	 * @see #getCurrentCapabilities()
	 */
	Collection<Capability.CapabilityType> getExpectedCapabilities();

	/**
	 * Return the unique identifier for this SensorConnection.
	 * 
	 * The unique identifier is extracted from the {@link ConnectionParams}.
	 * 
	 * @return the SensorConnection ID
	 * 
	 * @see #getDeviceName()
	 */
	String getId();

	/**
	 * Retrieve the assigned NetworkType for this SensorConnection.
	 * 
	 * @return the NetworkType for that SensorConnection.
	 */
	HardwareConnectorTypes.NetworkType getNetworkType();

	/**
	 * Return the product type for a given SensorConnection.
	 */
	ProductType getProductType();

	/**
	 * Return the current RSSI for this SensorConnection.
	 * 
	 * @return the associated RSSI integer value.
	 */
	int getRssi();

	/**
	 * Check whether this SensorConnection is connected or not.
	 * 
	 * Returns true if and only if the state is
	 * {@link HardwareConnectorEnums.SensorConnectionState#CONNECTED}
	 */
	boolean isConnected();

	/**
	 * Remove a listener previously added to the internal listener Set.
	 * 
	 * @param listener the Listener to be removed from the internal Set.
	 * 
	 * @see #addListener(Listener)
	 */
	void removeListener(Listener listener);

	/**
	 * Remove all Listener previously added to the internal listener Set.
	 * 
	 * @see #removeListener(Listener)
	 */
	void removeAllListeners();

}
