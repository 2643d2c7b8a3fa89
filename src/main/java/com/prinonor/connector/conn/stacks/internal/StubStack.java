/*
 * Lets a network type be represented by a stack that refuses everything. It reports whatever
 * NetworkType it was built with, but its hardware is always NOT_SUPPORTED, it is never enabled or
 * discovering, and discovery and connection requests are refused.
 */
package com.prinonor.connector.conn.stacks.internal;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.stacks.Stack;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;

import java.util.Set;

public class StubStack extends Stack {
	private static final Logger L = new Logger("StubStack");

	/**
	 * Set once in the constructor and returned unchanged by getNetworkType, so one class can cover
	 * any network type.
	 */
	private final HardwareConnectorTypes.NetworkType mNetworkType;

	public StubStack(Context context, HardwareConnectorTypes.NetworkType networkType, Observer observer) {
		super(context, observer);
		mNetworkType = networkType;
	}

	@Override
	protected Logger L() {
		return L;
	}

	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType() {
		return mNetworkType;
	}

	@Override
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
		// Fixed regardless of the device, which also keeps isEnabled and startDiscovery consistent
		// with it.
		return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
	}

	@Override
	public DiscoveryResult.DiscoveryResultCode startDiscovery(DiscoveryListener listener) {
		// Not supported
		return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
	}

	@Override
	public void stopDiscovery() {
		// Not supported
	}

	@Override
	public boolean isDiscovering() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void getDiscoveredConnectionParams(Set<ConnectionParams> allDevices) {
		// Not supported
	}

	/**
	 * A null return is the only sign of refusal; connectionListener is never called.
	 */
	@Override
	public SensorConnection requestSensorConnection(ConnectionParams params,
			SensorConnection.Listener connectionListener) {
		// Not supported
		return null;
	}
}
