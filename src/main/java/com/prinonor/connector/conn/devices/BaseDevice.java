/*
 * Base for connected sensor devices. It holds the required connection params, the context, and an
 * observer for connection state, error, firmware and capability events. It also keeps a registry
 * of characteristic helpers keyed by their concrete class. Subclasses register helpers and pass
 * incoming packets through processPacket to every helper, and capability queries are answered by
 * asking the registered helpers.
 */
package com.prinonor.connector.conn.devices;

import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.conn.characteristics.CharacteristicHelper;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseDevice {

	private final Context mContext;
	private final ConnectionParams mConnectionParams;
	private final Observer mObserver;
	
	/**
	 * A concurrent map lets helpers be registered while other threads iterate it, without
	 * ConcurrentModificationException. There is at most one helper per concrete class.
	 */
	protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<>();
	
	protected BaseDevice(Context context, ConnectionParams connectionParams, Observer observer)
	{
		// Null params are rejected here because the name, product type and RSSI are all read
		// through them.
		if(connectionParams == null) {
			throw new IllegalArgumentException();
		}
		
		mContext = context;
		mConnectionParams = connectionParams;
		mObserver = observer;
	}
	
	public final ProductType getProductType() {
		return getConnectionParams().getProductType();
	}
	
	public String getName() {
		return getConnectionParams().getName();
	}
	
	public abstract void disconnect();
	
	public abstract void init();
	
	public Context getContext() { return mContext; }

	public int getRssi() {
		return mConnectionParams.getRssi();
	}

	public ConnectionParams getConnectionParams() {
		return mConnectionParams;
	}

	protected abstract Logger L();

	public Observer getObserver() {
		return mObserver;
	}
	
	public interface Observer {
		void onDeviceConnectionStateChanged(BaseDevice device, HardwareConnectorEnums.SensorConnectionState state);
		void onDeviceError(BaseDevice device, HardwareConnectorEnums.SensorConnectionError error);
		void onFirmwareUpdateRequired(BaseDevice device, String version, String lowest_required_version);
		void onNewCapabilityDetected(BaseDevice device, Capability.CapabilityType type);
	}
	
	public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();
	
	/**
	 * Unions the capabilities of all helpers into a set, so a type reported by two helpers appears
	 * once. The set is empty when no helper is registered.
	 */
	public Collection<Capability.CapabilityType> getCurrentCapabilities() {
		Collection<Capability.CapabilityType> c = new HashSet<>();
		
		for (CharacteristicHelper h : mHelpers.values()) {
			c.addAll(h.getCapabilities());
		}
		
		return c;
	}
	
	/**
	 * Returns the first non-null capability found. The map's iteration order is unspecified, so if
	 * two helpers offer the same type, either one may be returned.
	 */
	public Capability getCurrentCapability(Capability.CapabilityType cap) {
		for (CharacteristicHelper h : mHelpers.values()) {
			Capability c = h.getCapability(cap);
			if(c != null) return c;
		}
		
		return null;
	}
	
	/**
	 * Returns a snapshot copy, unlike getCharacteristicHelpers, which returns the live map.
	 */
	protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
		return new HashMap<>(mHelpers);
	}
	
	public CharacteristicHelper getCharacteristicHelper(Class<? extends CharacteristicHelper> clazz) {
		return mHelpers.get(clazz);
	}
	
	public Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> getCharacteristicHelpers() {
		return mHelpers;
	}
	
	protected void registerHelper(CharacteristicHelper helper) {
		// The key is the runtime class, so two instances of one helper class collide. By the time
		// the assertion fires, put has already stored the new helper.
		final CharacteristicHelper previous = mHelpers.put(helper.getClass(), helper);
		
		if (previous != null) {
			throw new AssertionError("Helper already registered for type " + helper.getClass().getSimpleName());
		}else {
			L().i("registerHelper", helper.getClass().getSimpleName());
		}
	}

	protected void processPacket(Packet p) {
		for (CharacteristicHelper h : mHelpers.values()) {
			h.processPacket(p);
		}
	}
}
