/*
 * Turns heart-rate packets into running heart-rate statistics and delivers them to listeners.
 * processPacket passes only HRM packets on. Under the ML lock, process_HRM_Packet feeds each
 * plausible reading into an Integrator that is created on the first one. It then builds a
 * Heartrate.Data snapshot from that integrator and posts it to the registered listeners through
 * mCallbackHandler. getHeartrateData and resetHeartrateData take the same lock, so they read or
 * reset the integrator and snapshot consistently with packet processing.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.Rate;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.Heartrate;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.hrm.HRM_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class HRM_Helper extends CharacteristicHelper implements Heartrate {

	private static final Logger L = new Logger("HRM_Helper");

	/**
	 * Copy-on-write, so listeners can be added or removed while a posted callback is iterating the
	 * set.
	 */
	private final CopyOnWriteArraySet<Heartrate.Listener> mListeners = new CopyOnWriteArraySet<Heartrate.Listener>();	

	private final MustLock ML = new MustLock();

	/**
	 * Both fields stay null until the first reading inside the accepted range arrives.
	 */
	private static class MustLock {
		Integrator heartrateBpm;
		Heartrate.Data data;
	}

	
	public HRM_Helper(Observer observer) {
		super(observer);
	}
	

	@Override
	public void addListener(Heartrate.Listener listener) {
		mListeners.add(listener);		
	}



	@Override
	public Heartrate.Data getHeartrateData() {
		// Returns null until a valid reading has been processed. After resetHeartrateData the old
		// snapshot is still returned until the next packet replaces it.
		synchronized (ML) {
			return ML.data;
		}
	}



	@Override
	public void processPacket(Packet p) {
		if ( p.isType(Packet.Type.HRM_Packet) ) 
			process_HRM_Packet( (HRM_Packet) p);
	}



	@Override
	public void removeListener(Heartrate.Listener listener) {
		mListeners.remove(listener);
	}


	
	private void notifyHeartrateData(final Heartrate.Data data) {
		L.v("notifyHeartrateData", data);

		if ( mListeners.isEmpty() ) return;

		// The listeners run later on the handler's thread, not inside the caller's ML lock, and
		// each one receives the same Data object.
		mCallbackHandler.post(new Runnable() {

			@Override
			public void run() {
				for ( Heartrate.Listener l : mListeners ) 
					l.onHeartrateData(data);
			}
		});
	}

	
	
	private void process_HRM_Packet( HRM_Packet hrm) {
		synchronized (ML) {
			final int heartrate = hrm.getHeartrate();

			// Zero, negative values and values of 230 or more are only logged. They neither update
			// the data nor notify anyone.
			if ( heartrate > 0 && heartrate < 230 ) {
				// Valid heartrate 
				final long timeMs = hrm.getTimeMs();

				final TimeInstant time = TimeInstant.fromMs(timeMs);

				// The first valid reading seeds the integrator with no accumulated beats. It is
				// also where the Heartrate capability gets registered, so a device that only
				// reports out-of-range values never registers it.
				if ( ML.heartrateBpm == null ) {
					ML.heartrateBpm = new Integrator(Integrator.RateType.PER_MINUTE, heartrate, timeMs);
					registerCapability(Capability.CapabilityType.Heartrate);				
				} else
				ML.heartrateBpm.registerRate( heartrate, timeMs );


				final Rate rate = Rate.fromEventsPerMinute( ML.heartrateBpm.getLastRate() );
				final Rate avg = Rate.fromEventsPerMinute( ML.heartrateBpm.getAvgRate() );
				// Beats are estimated from the area under the rate curve. For example, 60 bpm
				// followed by 120 bpm one second later adds 1.5 beats.
				final double heartbeatCount =  ML.heartrateBpm.getAccumulatedEvents();
				final TimePeriod accumulation = TimePeriod.fromMilliseconds( ML.heartrateBpm.getAccumulationTimeMs() );

				ML.data = new Heartrate.Data(time, rate, avg, heartbeatCount, accumulation );
				notifyHeartrateData(ML.data);

			} else
				L.d("process_HRM_Packet ignoring heartrate", heartrate);
		} // synchronized ML
	}



	@Override
	protected void clearListeners() {
		mListeners.clear();		
	}



	@Override
	public void resetHeartrateData() {
		synchronized (ML) {
			// No integrator exists until the first valid heartrate arrives
			if ( ML.heartrateBpm != null )
				ML.heartrateBpm.reset();
		}

		// The reset callback is posted even when no integrator existed yet.
		if ( mListeners.isEmpty() ) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for ( Heartrate.Listener l : mListeners ) 
					l.onHeartrateDataReset();
			}			
		});
	}

}
