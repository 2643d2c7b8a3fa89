/*
 * Common base for capability helpers: it keeps an enabled flag and the set of detected capability
 * types under one lock, and turns connection-state changes into hook calls. Subclasses call
 * registerCapability when a packet proves support, which posts a one-time onNewCapabilityDetected
 * callback to the observer. onDeviceConnectionStateChanged is the single entry for state changes,
 * driving the overridable hooks and clearing listeners on disconnect, while packets arrive through
 * the abstract processPacket.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.util.threading.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for {@code Capability} helpers. Packets of interest are
 * sent to the helper via {@code processPacket(Packet)} method (implemented by helpers).
 *
 */
public abstract class CharacteristicHelper implements Capability
{
	private static final Logger L = new Logger("CharacteristicHelper");

	/**
	 * The capability set and the enabled flag are read and written only while holding this object,
	 * so enable, disable and capability queries see one consistent view.
	 */
	private final MustLock ML = new MustLock();
	private final Observer mObserver;
	/**
	 * Observer notifications are posted to this handler rather than called inline, so callbacks
	 * run on the handler's thread, not on the thread that processed the packet.
	 */
	protected final Handler mCallbackHandler
			= Handler.main("CharacteristicHelper");

	public interface Observer
	{
		public void onNewCapabilityDetected(CapabilityType capabilityType);

		public Capability getCurrentCapability(CapabilityType capability);

		public ProductType getProductType();

		public boolean isConnected();
	}

	public CharacteristicHelper(Observer observer)
	{
		mObserver = observer;
	}

	//////////////////////////////////////////////////
	// Capability

	public void disable()
	{
		// The old value is captured inside the lock so the log line appears only on an actual
		// transition; calling disable twice logs once.
		boolean wasEnabled;
		synchronized (ML)
		{
			wasEnabled = ML.enabled;
			ML.enabled = false;
		}
		if (wasEnabled)
			L.i("disable", getClass().getSimpleName());
	}

	public void enable()
	{
		boolean wasEnabled;
		synchronized (ML)
		{
			wasEnabled = ML.enabled;
			ML.enabled = true;
		}
		if (!wasEnabled)
			L.i("enable", getClass().getSimpleName());
	}

	public Collection<CapabilityType> getCapabilities()
	{
		synchronized (ML)
		{
			// Returns a copy, so callers can iterate without holding the lock and do not see later
			// registrations.
			return new ArrayList<CapabilityType>(ML.capabilities);
		}
	}

	public Capability getCapability(CapabilityType type)
	{
		// Returns this helper itself as the capability when the type has been registered, or null
		// otherwise; before any registerCapability call it is always null.
		if (getCapabilities().contains(type))
			return this;
		return null;
	}

	public boolean isEnabled()
	{
		synchronized (ML)
		{
			return ML.enabled;
		}
	}

	//////////////////////////////////////////////////
	// Observer

	protected Observer getObserver()
	{
		return mObserver;
	}

	protected void registerCapability(final CapabilityType capabilityType)
	{
		synchronized (ML)
		{
			// The set check makes registration idempotent: repeated calls for the same type, as
			// helpers make on every packet, post the observer callback only once.
			if (!ML.capabilities.contains(capabilityType))
			{
				ML.capabilities.add(capabilityType);
				L.i("registerCapability", capabilityType.name());
				mCallbackHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						getObserver().onNewCapabilityDetected(capabilityType);
					}
				});
			}
		}

	}

	/**
	 * Returns connection state of the device associated with this capability.
	 * 
	 * @return true if connected, false otherwise
	 */
	protected boolean isConnected()
	{
		return mObserver.isConnected();
	}

	public final void onDeviceConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState state)
	{
		switch (state)
		{
			case CONNECTED:
				onDeviceConnected();
				break;

			// Every state other than CONNECTED calls onDeviceNotConnected first, then the
			// state-specific hook.
			case CONNECTING:
				onDeviceNotConnected();
				onDeviceConnecting();
				break;

			case DISCONNECTED:
				onDeviceNotConnected();
				onDeviceDisconnected();
				// Listeners are cleared only after the disconnect hook has run, so the hook still
				// sees the registered listeners.
				clearListeners();
				break;

			case DISCONNECTING:
				onDeviceNotConnected();
				onDeviceDisconnecting();
				clearListeners();
				break;
		}
	}

	/** Empties listeners so garbage collection can take place. Called when the device
	 * disconnects or is disconnecting. */
	protected abstract void clearListeners();

	protected void onDeviceConnected()
	{
	}

	protected void onDeviceConnecting()
	{
	}

	protected void onDeviceDisconnected()
	{
	}

	protected void onDeviceDisconnecting()
	{
	}

	protected void onDeviceNotConnected()
	{
	}

	/**
	 * Sends given packet to the capability implementation for processing.
	 * 
	 * @param packet
	 */
	public abstract void processPacket(Packet packet);

	//////////////////////////////////////////////////

	/** Everything that must be locked goes in this class. */
	final private class MustLock
	{
		final Set<CapabilityType> capabilities =
													new HashSet<CapabilityType>();
		boolean enabled = true;
	}

}
