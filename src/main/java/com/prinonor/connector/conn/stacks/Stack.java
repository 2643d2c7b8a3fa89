/*
 * Base for one kind of radio stack: it owns a SensorConnectionSet that holds the stack's sensor
 * connections and leaves discovery, hardware state and logging to subclasses. Connection requests,
 * lookups and disconnects pass straight to that set. Firmware-update reports from the set are
 * relayed to the Observer with this stack attached, and subclasses report hardware state changes
 * to the same Observer themselves.
 */
package com.prinonor.connector.conn.stacks;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.SensorConnectionSet;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.Set;

/**
 * Class Stack abstracts a hardware networking stack.  {@link Stack}
 * Maintains discovery and connections with devices broadcasting
 * the stack type.
 */
public abstract class Stack
{
	protected final Context mContext;
	/**
	 * Receives hardware state changes raised by subclasses and firmware-update reports relayed
	 * from the connection set; it is called without a null check.
	 */
	protected final Stack.Observer mObserver;
	private final SensorConnectionSet mSensorConnectionSet;

	public interface Observer
	{
		public void onHardwareStateChanged(Stack stack, HardwareConnectorEnums.HardwareConnectorState state);
		public void onFirmwareUpdateRequired(Stack stack, SensorConnection connection, String deviceFirmwareVersion, String dfuVersion);
	}

	/**
	 * Adds this stack to the set's firmware-update callback so the Observer can tell which stack
	 * the connection belongs to.
	 */
	private final SensorConnectionSet.Observer mSensorConnectionSetObserver = new SensorConnectionSet.Observer()
	{

		@Override public void onFirmwareUpdateRequired(final SensorConnection sensorConnection, final String deviceFirmwareVersion, final String dfuVersion)
		{
			L().d("<< onFirmwareUpdateRequired", dfuVersion);
			mObserver.onFirmwareUpdateRequired(Stack.this, sensorConnection, deviceFirmwareVersion, dfuVersion);
		}
	};


	public Stack(Context context, Stack.Observer observer)
	{
		mContext = context;
		mObserver = observer;
		// L() is called here, before a subclass's own fields are initialized, so an override must
		// not rely on instance state; the tag it returns labels the connection set.
		final String tag = L().getTag();
		mSensorConnectionSet = new SensorConnectionSet(context, tag, mSensorConnectionSetObserver);
	}

	public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener)
	{
		L().i("requestSensorConnection", connectionParams);
		final SensorConnection sensorConnection = mSensorConnectionSet.requestSensorConnection(connectionParams, listener);
		return sensorConnection;
	}

	public void disconnectAll()
	{
		L().d("disconnectAll");
		mSensorConnectionSet.disconnectAll();
	}

	/**
	 * Does the same as disconnectAll at this level; subclasses override it to release their own
	 * resources as well.
	 */
	public void shutdown()
	{
		L().d("shutdown");
		mSensorConnectionSet.disconnectAll();
	}

	public SensorConnection getSensorConnection(ConnectionParams connectionParams)
	{
		return mSensorConnectionSet.getSensorConnection(connectionParams);
	}


	public Collection<SensorConnection> getSensorConnections()
	{
		return mSensorConnectionSet.getSensorConnections();
	}


	protected abstract Logger L();

	public abstract void stopDiscovery();

	public abstract DiscoveryResult.DiscoveryResultCode startDiscovery(DiscoveryListener listener);

	protected Context getContext()
	{
		return mContext;
	}

	public abstract boolean isEnabled();

	public abstract HardwareConnectorTypes.NetworkType getNetworkType();

	public abstract HardwareConnectorEnums.HardwareConnectorState getHardwareState();

	public abstract boolean isDiscovering();

	/**
	 * Adds the params found by discovery into out rather than returning a new set.
	 */
	public abstract void getDiscoveredConnectionParams(Set<ConnectionParams> out);
}
