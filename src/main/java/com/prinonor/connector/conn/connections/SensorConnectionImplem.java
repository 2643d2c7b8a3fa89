/*
 * Wraps a device created by BaseDeviceFactory and turns its callbacks into SensorConnection
 * listener and observer notifications. Device events arrive through mDeviceObserver; state changes
 * are filtered against the last state kept under the ML lock, then posted to listeners through
 * mCallbackHandler while the observer is called directly on the reporting thread. Queries are
 * forwarded to the device or to its ConnectionParams. Any disconnected state clears every
 * listener, so callers must add them again for a later connection.
 */
package com.prinonor.connector.conn.connections;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.common.util.Array;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.conn.connections.params.CapabilityStore;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.devices.BaseDevice;
import com.prinonor.connector.conn.devices.BaseDeviceFactory;
import com.prinonor.connector.util.threading.Handler;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@link SensorConnection} implementation.
 * 
 */
public final class SensorConnectionImplem implements SensorConnection {

	/**
	 * Holds state read and written only while synchronized on ML. Because it starts as
	 * DISCONNECTED, a first DISCONNECTED report from the device produces no notification.
	 */
	private static class MustLock {
		/** last connection state to synchronize */
		HardwareConnectorEnums.SensorConnectionState lastConnectionState = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
	}

	private final Context mContext;
	private final SensorConnection.Observer mObserver;
	/**
	 * Copy-on-write, so callbacks and removeAllListeners can iterate while other threads add or
	 * remove listeners; adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<SensorConnection.Listener> mListeners = new CopyOnWriteArraySet<SensorConnection.Listener>();
	private final BaseDevice mDevice;
	private final MustLock ML = new MustLock();

	private final Handler mCallbackHandler = Handler.main(getClass().getSimpleName());
	private final Logger L;

	public SensorConnectionImplem(Context mContext, ConnectionParams mConnectionParams, Observer mObserver,
			Listener listener) {
		this.L = new Logger("SensorConnection " + mConnectionParams.getName());
		this.mContext = mContext;
		this.mObserver = mObserver;
		if (listener != null) {
			addListener(listener);
		}

		// mDeviceObserver is a field initializer and is already set here. The constructor's
		// listener is added before this, so it receives any events the device reports during init.
		this.mDevice = BaseDeviceFactory.create(mContext, mConnectionParams, mDeviceObserver);
		this.mDevice.init();
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void disconnect() {
		L.i("disconnect");
		// The observer is told next even if a state change already removed this connection;
		// SensorConnectionSet logs and ignores a repeated removal.
		mDevice.disconnect();
		// just in case SensorConnectionSet is not up-to-date.
		mObserver.onDeviceDisconnectRequested(this);
	}

	@Override
	public ConnectionParams getConnectionParams() {
		return mDevice.getConnectionParams();
	}

	@Override
	public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
		return mDevice.getConnectionState();
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public Collection<Capability.CapabilityType> getCurrentCapabilities() {
		return mDevice.getCurrentCapabilities();
	}

	@Override
	public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
		return mDevice.getCurrentCapability(capabilityType);
	}

	@Override
	public BaseDevice getDevice() {
		return mDevice;
	}

	@Override
	public String getDeviceName() {
		return getConnectionParams().getName();
	}

	@Override
	public Collection<Capability.CapabilityType> getExpectedCapabilities() {
		return getConnectionParams().getCapabilities(mContext);
	}

	@Override
	public String getId() {
		return getConnectionParams().getId();
	}

	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType() {
		return getConnectionParams().getNetworkType();
	}

	@Override
	public ProductType getProductType() {
		return mDevice.getProductType();
	}

	@Override
	public int getRssi() {
		return mDevice.getRssi();
	}

	private final BaseDevice.Observer mDeviceObserver = new BaseDevice.Observer() {

		@Override
		public void onDeviceConnectionStateChanged(BaseDevice device,
				final HardwareConnectorEnums.SensorConnectionState newState) {
			// Only real changes notify anyone: CONNECTING followed by CONNECTING notifies once.
			if (setConnectionState(newState)) {

				// The snapshot is taken before the clear below, so listeners still receive the
				// disconnected state even though they are removed before the posted task runs.
				final Array<Listener> listeners = new Array<Listener>(mListeners.iterator());
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (Listener listener : listeners) {
							listener.onSensorConnectionStateChanged(SensorConnectionImplem.this, newState);
						}
					}
				});

				// Called synchronously, unlike the listeners, so SensorConnectionSet can drop this
				// connection before listeners hear of the change.
				mObserver.onSensorConnectionStateChanged(SensorConnectionImplem.this, newState);
			}

			// Runs even when the state is unchanged, so a repeated disconnected report still
			// empties the listener set.
			if (newState.isDisconnected()) {
				mListeners.clear();
			}
		}

		@Override
		public void onDeviceError(BaseDevice device, final HardwareConnectorEnums.SensorConnectionError error) {
			L.w("<< onDeviceError", error);
			final Array<Listener> listeners = new Array<Listener>(mListeners.iterator());
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// Uses the listener set as it was when the error arrived.
					for (Listener listener : listeners) {
						listener.onSensorConnectionError(SensorConnectionImplem.this, error);
					}
				}
			});
		}

		@Override
		public void onFirmwareUpdateRequired(BaseDevice device, String currentVersion, String requiredVersion) {
			L.d("<< onFirmwareUpdateRequired", currentVersion, requiredVersion);
			mObserver.onFirmwareUpdateRequired(SensorConnectionImplem.this, currentVersion, requiredVersion);
		}

		@Override
		public void onNewCapabilityDetected(BaseDevice device, final Capability.CapabilityType capabilityType) {
			L.d("<< onNewCapabilityDetected", capabilityType);

			ConnectionParams connectionParams = getConnectionParams();
			// A capability not yet listed for these params is registered in CapabilityStore before
			// listeners are told about it.
			if (!connectionParams.getCapabilities(mContext).contains(capabilityType)) {
				L.i("onNewCapabilityDetected adding dynamic CapabilityType", capabilityType);
				CapabilityStore.register(mContext, connectionParams, capabilityType);
			}

			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// Unlike the other callbacks, this iterates the live set when the task runs,
					// so listeners cleared by a disconnect in the meantime are skipped.
					for (Listener listener : mListeners) {
						listener.onNewCapabilityDetected(SensorConnectionImplem.this, capabilityType);
					}
				}
			});
		}

		/**
		 * Return true if the value has changed, false if same value.
		 */
		private boolean setConnectionState(HardwareConnectorEnums.SensorConnectionState newConnectionState) {
			// Compares and updates under the lock so two threads reporting the same new state
			// cannot both see a change.
			boolean changed = false;
			synchronized (ML) {
				if (ML.lastConnectionState != newConnectionState) {
					changed = true;
					L.d("setConnectionState from", ML.lastConnectionState, "to", newConnectionState);
					ML.lastConnectionState = newConnectionState;
				}
			}
			return changed;
		}

	};

	@Override
	public boolean isConnected() {
		// Reads the device's state directly, not lastConnectionState, so it can differ briefly
		// from what listeners were last told.
		return mDevice.getConnectionState() == HardwareConnectorEnums.SensorConnectionState.CONNECTED;
	}

	@Override
	public void removeAllListeners() {
		// Removing while iterating is allowed because the copy-on-write iterator walks a snapshot.
		for (Listener listener : mListeners) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public String toString() {
		return "SensorConnection [name=" + getDeviceName() + "]";
	}

}
