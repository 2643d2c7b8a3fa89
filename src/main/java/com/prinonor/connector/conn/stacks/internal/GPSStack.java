/*
 * Reports whether the device's GPS location provider exists and is switched on, and otherwise acts
 * as a stack with nothing to discover. The hardware state comes from a static check on the system
 * LocationManager. Both the instance getHardwareState and isEnabled go through that check, so each
 * call re-reads the current provider state instead of caching it. Discovery calls return success
 * or do nothing, and keep neither the listener nor any device list.
 */
package com.prinonor.connector.conn.stacks.internal;

import android.content.Context;
import android.location.LocationManager;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.stacks.Stack;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GPSStack extends Stack {
	private static final Logger L = new Logger("GPSStack");
	private static final Set<ConnectionParams> EMPTY = new HashSet<ConnectionParams>();

	public GPSStack(Context context, Observer observer) {
		super(context, observer);
	}

	@Override
	protected Logger L() {
		return L;
	}

	@Override
	public HardwareConnectorTypes.NetworkType getNetworkType() {
		return HardwareConnectorTypes.NetworkType.GPS;
	}

	@Override
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
		// Delegates to the static check, so code holding only a Context gets the same answer as
		// the stack itself.
		return getHardwareState(getContext());
	}

	@Override
	public void getDiscoveredConnectionParams(Set<ConnectionParams> allDevices) {
		// We don't perform discovery, so there are no devices to return
	}

	/**
	 * There are three outcomes: a missing LocationManager, or a provider list without the GPS
	 * provider, gives HARDWARE_NOT_SUPPORTED; a listed but disabled provider gives
	 * HARDWARE_NOT_ENABLED; otherwise the result is HARDWARE_READY. For example, a device listing
	 * only the network provider reports NOT_SUPPORTED whatever its location settings are.
	 */
	public static HardwareConnectorEnums.HardwareConnectorState getHardwareState(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		}

		List<String> providers = lm.getAllProviders();
		if (providers == null || !providers.contains(LocationManager.GPS_PROVIDER)) {
			return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		}
		else {
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY
					: HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
		}
	}

	/**
	 * The listener is not kept, so no onDeviceDiscovered callbacks follow and isDiscovering still
	 * returns false after this call.
	 */
	@Override
	public DiscoveryResult.DiscoveryResultCode startDiscovery(DiscoveryListener listener) {
		// We always succeed for GPS devices
		return DiscoveryResult.DiscoveryResultCode.SUCCESS;
	}

	@Override
	public void stopDiscovery() {
		// Nothing to do
	}

	@Override
	public boolean isDiscovering() {
		// We don't do discovery, so we're never discovering
		return false;
	}

	@Override
	public boolean isEnabled() {
		// Enabled only when the GPS hardware is ready
		return getHardwareState().ready();
	}
}
