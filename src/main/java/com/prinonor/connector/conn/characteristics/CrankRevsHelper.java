/*
 * Turns cumulative crank revolution counts and their tick-based event times into cadence data for
 * listeners. The first packet with crank revs seeds a two-byte rollover accumulator for the count
 * and a timestamp tracker for the ticks, and reports zero speed. Later packets whose tick value
 * changed yield a revolutions-per-minute figure and a running total unless the implied rate is
 * implausible. Packets repeating the last tick only refresh the time, dropping speed to zero after
 * the auto-zero period. All state lives in one locked holder, and each result is posted to
 * listeners on the callback handler.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.AngularSpeed;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.CrankRevs;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm_csc.CrankRevsPacket;
import com.prinonor.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CrankRevsHelper extends CharacteristicHelper
		implements CrankRevs
{
	
	/** Maximum possible crank revolutions/second, used for validity tests. */
	private final static float MAX_CRANK_REVS_PER_SECOND = 10.0f;
	
	//////////////////////////////////////////////////
	// Data Members

	private static final Logger L = new Logger("CrankRevsHelper");
	final private CopyOnWriteArraySet<CrankRevs.Listener> crankRevsListeners
			= new CopyOnWriteArraySet<CrankRevs.Listener>();
	private final MustLock ML = new MustLock();

	//////////////////////////////////////////////////
	// Statics
	
	/** Values that must be locked for the data to remain consistent. */
	private static class MustLock
	{
		/**
		 * How long the count may stay unchanged before speed is reported as zero; replaced by
		 * setCrankRevsAutoZeroTime.
		 */
		TimePeriod crankRevsAutoZero = CrankRevs.AUTO_ZERO;
		CodedValueAccumulator crankRevsCount;
		CrankRevs.Data crankRevsData;

		int crankRevsPerMin;
		WFTimestamp3 crankRevsTime;
	}

	//////////////////////////////////////////////////
	// Construction

	public CrankRevsHelper(Observer observer)
	{
		super(observer);
	}

	//////////////////////////////////////////////////
	// Implementation

	@Override
	public void addListener(CrankRevs.Listener listener)
	{
		crankRevsListeners.add(listener);
	}

	public long getAccumCrankRevsPeriodMs()
	{
		synchronized (ML)
		{
			if (ML.crankRevsTime != null)
				return ML.crankRevsTime.getCurrentDeviceTimePeriodMs();

			return 0;
		}
	}

	@Override
	public CrankRevs.Data getCrankRevsData()
	{
		synchronized (ML)
		{
			return ML.crankRevsData;
		}
	}

	public boolean hasCrankRevs()
	{
		synchronized (ML)
		{
			// The accumulator is created only by the first packet carrying crank revs, so this is
			// false until then.
			return (ML.crankRevsCount != null);
		}
	}

	@Override
	public void processPacket(Packet packet)
	{
		if (packet instanceof CrankRevsPacket)
			process_CrankRevsPacket((CrankRevsPacket)packet);
	}

	@Override
	public void removeListener(CrankRevs.Listener listener)
	{
		crankRevsListeners.remove(listener);
	}

	private void notifyCrankRevsData(final CrankRevs.Data data)
	{
		L.v("notifyCrankRevsData", data);

		if (crankRevsListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				// Iterates the live listener set when the runnable runs, so listeners removed or
				// cleared in between are skipped.
				for (CrankRevs.Listener listener : crankRevsListeners)
					listener.onCrankRevsData(data);
			}
		});
	}

	private void process_CrankRevsPacket(CrankRevsPacket packet)
	{
		final Packet incomingPacket = (Packet)packet;

		synchronized (ML)
		{
			long packetTimeMs = incomingPacket.getTimeMs();
			TimeInstant packetTime = TimeInstant.fromMs(packetTimeMs);

			// If the packet has crank revs then add it to the accumulator.
			int crankRevTickRolloverMs =
											packet.getCrankRevsTickRolloverMs();

			int crankRevTicksPerSecond =
											packet.getCrankRevsTicksPerSecond();

			if (packet.hasCrankRevs())
			{
				int crankRevs = packet.getCrankRevs();
				int crankRevTicks = packet.getCrankRevsTicks();

				// Check for first packet.
				if (ML.crankRevsTime == null)
				{
					// Create accumulator and initialize with first
					// packet.
					ML.crankRevsCount =
										new CodedValueAccumulator(
																	crankRevs,
																	packetTimeMs,
																	CodedValueAccumulator.ROLLOVER_TWO_BYTES);

					// Create timer and initialize with first packet.
					ML.crankRevsTime =
										new WFTimestamp3(
															crankRevTickRolloverMs,
															crankRevTicksPerSecond,
															"crankRevs");
					ML.crankRevsTime.updateTimestamp(
														crankRevTicks,
														packetTimeMs);

					// Retrieve time from timestamp and use it as the
					// first packet time.
					long currentTimeMs =
										ML.crankRevsTime.getCurrentDeviceTimeMs();

					ML.crankRevsData =
										new CrankRevs.Data(
													packetTime,
													currentTimeMs,
													crankRevs,
													AngularSpeed.ZERO,
													0,
													TimePeriod.ZERO);

					registerCapability(CapabilityType.CrankRevs);
					notifyCrankRevsData(ML.crankRevsData);

				}
				// Updated crank revolutions?
				else if (ML.crankRevsTime.getLastDeviceTimeTicks() 
						!= crankRevTicks)
				{
					int lastCrankRev = (int)ML.crankRevsCount.getLastValue();
					// Both differences are masked to 16 bits to survive counter wrap: a last count
					// of 65535 and a new count of 1 give (1 - 65535) & 0xFFFF = 2 revolutions.
					int deltaRevs = (crankRevs - lastCrankRev) & 0xFFFF;
					int lastCrankTicks = 
							ML.crankRevsTime.getLastDeviceTimeTicks();
					int deltaTicks = 
							(packet.getCrankRevsTicks() - lastCrankTicks) &
																		0xFFFF;
					float deltaTime = (float)deltaTicks / crankRevTicksPerSecond;
					float crankRevsPerSec = deltaRevs / deltaTime;

					// Rejects rates of 10 rev/s or more; for example, 2 revolutions over 1024
					// ticks at 1024 ticks per second is 2 rev/s and is accepted, while 30
					// revolutions in that time would be rejected.
					if (crankRevsPerSec < MAX_CRANK_REVS_PER_SECOND)
					{
						// Register new crank revs value with the accumulator.
						ML.crankRevsCount.registerValue(
															crankRevs,
															packetTimeMs);

						// Update the timer with new count.
						ML.crankRevsTime.updateTimestamp(
															crankRevTicks,
															packetTimeMs);

						// Computed in long integer arithmetic, truncating; with the numbers above,
						// 2 * 60 * 1024 / 1024 = 120 rpm.
						ML.crankRevsPerMin = (int)(deltaRevs * 60L * crankRevTicksPerSecond / deltaTicks);
						
						float adjustedCrank = 0;
						// For this one product type the raw cadence goes through a linear
						// correction: 120 rpm becomes 120 * 0.8652 + 5.2617 = 109.09, rounded to
						// 109.
						if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE))
						{
							adjustedCrank = ML.crankRevsPerMin*0.8652F + 5.2617F;
							ML.crankRevsPerMin = Math.round(adjustedCrank);
						}

						// Create new angular speed and update.
						AngularSpeed speed =
												AngularSpeed.fromRevolutionsPerMinute(ML.crankRevsPerMin);
						// The total comes from the accumulator, which counts from zero at the
						// first packet, not the raw count carried by the packet.
						long totalCrankRevs =
										ML.crankRevsCount.getAccumulatedValue();
						TimePeriod interval =
											TimePeriod.fromMilliseconds(ML.crankRevsTime.getCurrentDeviceTimePeriodMs());

						ML.crankRevsData =
											new CrankRevs.Data(
														packetTime,
														ML.crankRevsTime.getCurrentDeviceTimeMs(),
														crankRevs, speed,
														totalCrankRevs,
														interval);
						registerCapability(CapabilityType.CrankRevs);
						notifyCrankRevsData(ML.crankRevsData);
					}
					else
					{
						// If there was a long period of inactivity this could happen
						L.w("process_CrankRevsPacket invalid crankRevsPerSec=",
								crankRevsPerSec,
							"crankRevsPerSec=", crankRevsPerSec,
								"deltaTimeSec=", deltaTime,
								", resetting");
						
						// Only the counter's last value moves to the new count; the accumulated
						// total and the tick tracker are not updated, so the next packet's
						// revolution delta starts from this count.
						ML.crankRevsCount.adjust(crankRevs, packetTimeMs);
					}
				}
				else
				{
					// If the time period has expired, then check to
					// see if the crank stopped.
					if (packetTimeMs - ML.crankRevsCount.getLastChangeTimeMs() >= ML.crankRevsAutoZero.asMs())
					{
						// The last change time advances only when registerValue sees a nonzero
						// delta; with an auto-zero period of 3000 ms, a packet arriving 3000 ms or
						// more after the count last rose reports zero speed, otherwise only the
						// packet time is refreshed and the last speed kept.
						ML.crankRevsData =
											ML.crankRevsData.copy(
																	packetTime,
																	AngularSpeed.ZERO);
					}
					else
						ML.crankRevsData =
											ML.crankRevsData.copy(packetTime);
					// Data is posted for every such packet, so listeners see time advance even
					// while no revolutions occur.
					notifyCrankRevsData(ML.crankRevsData);
				}
			}
		}
	}

	@Override
	protected void clearListeners()
	{
		crankRevsListeners.clear();
	}

	@Override
	public void setCrankRevsAutoZeroTime(TimePeriod deltaTime)
	{
		L.i("setCrankRevsAutoZeroTime", deltaTime);

		synchronized (ML)
		{
			ML.crankRevsAutoZero = deltaTime;
		}
	}
}
