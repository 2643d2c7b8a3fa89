/*
 * Produces crank revolution data from packets that report cadence directly in rpm rather than as
 * counts. The first crank speed packet creates a per-minute Integrator seeded with that rate and
 * time and registers the CrankRevs capability; later packets feed their rate and time into it.
 * After each packet the integrator's accumulated events, rounded, become the revolution count and
 * total, its accumulation time becomes the period, and the result is posted to listeners.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.AngularSpeed;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.CrankRevs;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm_csc.CrankSpeedPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CrankSpeedHelper extends CharacteristicHelper
		implements CrankRevs
{
	//////////////////////////////////////////////////
	// Data Members

	private static final Logger L = new Logger("CrankSpeedHelper");
	private final MustLock ML = new MustLock();
	private final Set<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

	//////////////////////////////////////////////////
	// Statics
	
	/** Holds mutex locked variables. */
	private class MustLock
	{
		CrankRevs.Data data;
		Integrator integrator;
	}

	//////////////////////////////////////////////////
	// Construction

	public CrankSpeedHelper(Observer observer)
	{
		super(observer);
	}

	//////////////////////////////////////////////////
	// Implementation

	@Override
	public void addListener(Listener listener)
	{
		mListeners.add(listener);
	}
	
	@Override
	public CrankRevs.Data getCrankRevsData()
	{
		synchronized (ML)
		{
			return ML.data;
		}
	}
	
	@Override
	public void processPacket(Packet packet)
	{
		// Only crank speed packets are handled; every other packet type is ignored.
		switch (packet.getType())
		{
			case CrankSpeedPacket:
				processCrankSpeedPacket((CrankSpeedPacket)packet);
				break;
				
			default:
				break;
		}
	}

	@Override
	public void removeListener(Listener listener)
	{
		mListeners.remove(listener);
	}

	@Override
	public void setCrankRevsAutoZeroTime(TimePeriod deltaTime)
	{
		L.i("setCrankRevsAutoZeroTime", deltaTime);
	}
	
	private void notifyCrankRevsData(final CrankRevs.Data data)
	{
		L.d("notifyCrankRevsData", data);
		
		if (mListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Listeners are read from the live set when the runnable runs, not when it is
				// posted.
				for (Listener listener : mListeners)
					listener.onCrankRevsData(data);
			}
		});
	}
	
	private void processCrankSpeedPacket(CrankSpeedPacket packet)
	{
		synchronized (ML)
		{
			long timeMs = packet.getTimeMs();
			TimeInstant time = packet.getTime();
			double crankSpeedRpm = packet.getCrankSpeedRpm();

			// A null integrator marks the first packet, and capability registration happens only
			// on this branch.
			if (ML.integrator == null)
			{
				Integrator.RateType rateType = Integrator.RateType.PER_MINUTE;
				ML.integrator = new Integrator(rateType,
						crankSpeedRpm, timeMs);
				registerCapability(Capability.CapabilityType.CrankRevs);
			}
			else
				ML.integrator.registerRate(crankSpeedRpm, timeMs);

			// Speed is taken straight from the packet's rpm, not derived from successive counts.
			AngularSpeed speed = AngularSpeed.fromRpm(crankSpeedRpm);
			// The rounded total is used twice, cast to int as the revolution count and kept as the
			// long total; for example, 41.6 accumulated events gives 42 for both.
			long crankRevs = Math.round(ML.integrator.getAccumulatedEvents());
			TimePeriod period =
					TimePeriod.fromMs(ML.integrator.getAccumulationTimeMs());
			ML.data = new CrankRevs.Data(time, timeMs,
					(int)crankRevs, speed, crankRevs, period);
			notifyCrankRevsData(ML.data);
		}
	}

	@Override
	protected void clearListeners()
	{
		mListeners.clear();
	}
}
