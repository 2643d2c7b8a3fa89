package com.prinonor.connector.conn.connections;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.conn.connections.params.ConnectionParams;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection of SensorConnection objects.
 * 
 */
public class SensorConnectionSet {

	public interface Observer {
		/**
		 * Forwards a firmware update request.
		 */
		void onFirmwareUpdateRequired(SensorConnection connection, String currentVersion, String requiredVersion);
	}

	/**
	 * Every read or write of sensorConnections holds ML.
	 */
	private static class MustLock {
		final Set<SensorConnection> sensorConnections = new HashSet<SensorConnection>();
	}

	private final Context mContext;
	private final Observer mObserver;
	private final MustLock ML = new MustLock();

	private final Logger L;

	/**
	 * @param observer Observer where to forward firmware update requests.
	 */
	public SensorConnectionSet(Context context, String name, Observer observer) {
		this.mContext = context;
		this.mObserver = observer;

		this.L = new Logger(name + "-SensorConnectionSet");
	}

	private void removeSensorConnection(SensorConnection sensorConnection) {
		L.d("removeSensorConnection", sensorConnection);
		// Can run for the disconnect request and again for DISCONNECTING and DISCONNECTED, so a
		// missing entry is expected and only logged.
		synchronized (ML) {
			if (ML.sensorConnections.remove(sensorConnection) == false) {
				L.i("removeSensorConnection SensorConnection already removed", sensorConnection);
			} else {
				// The log prefix is the number of connections still tracked.
				L.setPrefix(Integer.toString(ML.sensorConnections.size()));
			}
		}
	}

	/** Find an existing SensorConnection for these ConnectionParams, or null if none. */
	public SensorConnection getSensorConnection(ConnectionParams cp) {
		// Matching uses ConnectionParams.equals, so equal params map to one instance.
		for (SensorConnection sensorConnection : getSensorConnections()) {
			if (sensorConnection.getConnectionParams().equals(cp)) {
				return sensorConnection;
			}
		}
		return null;
	}

	/**
	 * Request sensorConnection of this type.
	 * 
	 * @return the unique SensorConnection instance for that ConnectionParams
	 */
	public SensorConnection requestSensorConnection(ConnectionParams cp, SensorConnection.Listener listener) {
		L.i("requestSensorConnection", cp);
		SensorConnection sensorConnection;
		synchronized (ML) {
			// The lock is reentrant, so this lookup and the insertion below are atomic and
			// concurrent requests for equal params get the same instance. Each caller's listener
			// is attached to it.
			sensorConnection = getSensorConnection(cp);
			if (sensorConnection == null) {
				L.i("requestSensorConnection not found, creating");
				sensorConnection = new SensorConnectionImplem(mContext, cp, mSensorConnectionObserver, listener);
				ML.sensorConnections.add(sensorConnection);
				L.setPrefix(Integer.toString(ML.sensorConnections.size()));
			} else {
				L.i("requestSensorConnection already exists", sensorConnection);
				if (listener != null) {
					sensorConnection.addListener(listener);
				}
			}
		}

		return sensorConnection;
	}

	/**
	 * Disconnect all SensorConnections.
	 */
	public void disconnectAll() {
		L.d("disconnectAll");

		Collection<SensorConnection> remainder;
		synchronized (ML) {
			// Copy and clear under the lock, then disconnect outside it, so device calls and the
			// removeSensorConnection callbacks they trigger never run while ML is held by this
			// loop.
			remainder = new HashSet<SensorConnection>(ML.sensorConnections);
			ML.sensorConnections.clear();
		}

		for (SensorConnection sensorConnection : remainder) {
			sensorConnection.disconnect();
		}

		L.setPrefix("0");
	}

	/**
	 * Return all SensorConnections, regardless of their state (connected,
	 * connecting, etc.).
	 */
	public Collection<SensorConnection> getSensorConnections() {
		synchronized (ML) {
			// Returns a copy so callers can iterate without holding ML.
			return new HashSet<SensorConnection>(ML.sensorConnections);
		}
	}

	private final SensorConnection.Observer mSensorConnectionObserver = new SensorConnection.Observer() {

		@Override
		public void onSensorConnectionStateChanged(SensorConnection sensorConnection,
				HardwareConnectorEnums.SensorConnectionState newState) {
			L.d("<< onSensorConnectionStateChanged", sensorConnection, newState);

			switch (newState) {
			case DISCONNECTING:
			case DISCONNECTED:
				// Removed as soon as disconnecting starts, so a new request with the same params
				// creates a fresh connection.
				removeSensorConnection(sensorConnection);
				break;

			default:
				// NOOP
				break;
			}
		}

		@Override
		public void onDeviceDisconnectRequested(SensorConnection sensorConnection) {
			L.d("<< onDeviceDisconnectRequested", sensorConnection);
			removeSensorConnection(sensorConnection);
		}

		@Override
		public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion,
				String requiredVersion) {
			L.d("<< onFirmwareUpdateRequired", currentVersion, requiredVersion);
			mObserver.onFirmwareUpdateRequired(sensorConnection, currentVersion, requiredVersion);
		}

	};

}
