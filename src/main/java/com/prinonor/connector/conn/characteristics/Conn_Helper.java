/*
 * Holds the device's connection state and the uptime at which it was last set, moving it as the
 * base class dispatches connection hooks. Each hook calls setState, which stamps the time under
 * the lock and, only when the state actually differs, posts onStateChanged(new, old) to the
 * registered listeners. No packets are consumed.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.Connection;
import com.prinonor.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks the connection state, makes callbacks and updates
 * the latest state for the Connection capability.
 *
 */
public class Conn_Helper extends CharacteristicHelper
		implements Connection
{
	private static final Logger L = new Logger("Conn_Helper");
	
	//////////////////////////////////////////////////
	// Data Members
	
	final private CopyOnWriteArraySet<Listener> mListeners
			= new CopyOnWriteArraySet<Listener>();
	final private MustLock ML = new MustLock();

	//////////////////////////////////////////////////
	// Statics

	/** Values for this class that must be locked to maintain consistency. */
	private static class MustLock
	{
		/**
		 * Starts as CONNECTING, with the timestamp taken at construction, so
		 * getConnectionStateTime measures from creation until the first hook fires.
		 */
		State state = State.CONNECTING;
		long timeMs = TimePeriod.upTimeMs();
	}

	//////////////////////////////////////////////////
	// Construction

	public Conn_Helper(Observer observer)
	{
		super(observer);
	}

	//////////////////////////////////////////////////
	// CharacteristicHelper

	@Override
	public void addListener(Listener listener)
	{
		mListeners.add(listener);
	}

	@Override
	public State getConnectionState()
	{
		synchronized (ML)
		{
			return ML.state;
		}
	}

	/**
	 * Answers from this helper's own tracked state instead of asking the observer, as the base
	 * version does.
	 */
	@Override
	public boolean isConnected()
	{
		synchronized (ML)
		{
			return ML.state == State.CONNECTED;
		}
	}

	@Override
	protected void onDeviceConnected()
	{
		super.onDeviceConnected();
		setState(State.CONNECTED);
	}

	@Override
	public void onDeviceConnecting()
	{
		super.onDeviceConnecting();
		setState(State.CONNECTING);
	}

	@Override
	public void onDeviceDisconnected()
	{
		super.onDeviceDisconnected();
		setState(State.DISCONNECTED);
	}

	@Override
	public void onDeviceDisconnecting()
	{
		super.onDeviceDisconnecting();
		setState(State.DISCONNECTING);
	}

	@Override
	public void processPacket(Packet packet)
	{
		// Nothing to do
	}

	//////////////////////////////////////////////////
	// Implementation

	@Override
	public void removeListener(Listener listener)
	{
		mListeners.remove(listener);
	}

	private void notifyStateChanged(
			final State newState, final State oldState)
	{
		L.i("notifyStateChanged", newState, oldState);

		if (mListeners.isEmpty())
			return;

		// On DISCONNECTED the base class clears listeners right after this hook, so taking the
		// array here is what still delivers the disconnect change to them.
		final Listener[] listeners = mListeners.toArray(new Listener[0]);

		mCallbackHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				// Iterates the set as it was when the runnable was posted, not as it is when it
				// runs.
				for (Listener listener : listeners)
					listener.onStateChanged(newState, oldState);
			}
		});
	}

	private void setState(State state)
	{
		synchronized (ML)
		{
			State old = ML.state;
			ML.state = state;
			// The timestamp is reset on every call, even when the state repeats, while the
			// notification is sent only on an actual change.
			ML.timeMs = TimePeriod.upTimeMs();
			if (state != old)
				notifyStateChanged(state, old);
		}
	}

	@Override
	protected void clearListeners()
	{
		mListeners.clear();
	}

	@Override
	public TimePeriod getConnectionStateTime()
	{
		synchronized (ML)
		{
			// Elapsed uptime since the last setState call.
			return TimePeriod.upTimeElapsed(ML.timeMs);
		}
	}

	public void registerCapability()
	{
		registerCapability(Capability.CapabilityType.Connection);
	}

}
