/*
 * Converts high-speed sensor packets into StagesHighSpeed.Data records and posts each record to
 * the listeners on a main-thread handler. processPacket passes only high-speed packets to
 * processHighSpeedPacket. The StagesHighSpeed capability is registered once the device connects.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.threading.Handler;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.stages.StagesHighSpeed;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.stages.StagesHighSpeedPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class StagesHighSpeedHelper extends CharacteristicHelper implements StagesHighSpeed {

	/**
	 * Holds no state. Locking on it only makes conversion and posting run one packet at a time, so
	 * posts follow the order in which the lock is taken.
	 */
	private static class MustLock {}

	private final MustLock ML = new MustLock();

	protected final Handler mCallbackHandler = Handler.main("StagesHighSpeedHelper");
	
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<StagesHighSpeed.Listener>();

	public StagesHighSpeedHelper(ControlPointHelper.Observer observer) {
		super(observer);
	}
	


	private void processHighSpeedPacket(final StagesHighSpeedPacket p) {

		synchronized (ML) {

			final StagesHighSpeed.Data data = new StagesHighSpeed.Data(
					p.getTime(),
					p.getTimestamp(),
					p.getAccelAxisX(),
					p.getAccelAxisY(),
					p.getAdc(), 
					p.getTorque(),
					p.getForce(), 
					p.getCadence(),
					p.getTemp(),
					p.getGyroAxisX(),
					p.getGyroAxisY(),
					p.getGyroAxisZ());
			
			
			
			// The record is built before this check, so packets received while there are no
			// listeners are still converted and then dropped.
			if ( listeners.isEmpty() ) return;
			
			// Listeners run later on the handler's thread, outside ML, and every one receives the
			// same Data instance.
			this.mCallbackHandler.post(new Runnable() {
				
				@Override
				public void run() {

					for ( StagesHighSpeed.Listener l : listeners ) {
						l.onHighSpeedData(data);
					}
					
				}
			});
			
		} // synchronized ML

	}




	@Override
	public void processPacket(Packet p) {
		if ( p.isType(Packet.Type.SCS_HighSpeedPacket) )
			processHighSpeedPacket( (StagesHighSpeedPacket) p);
	}


	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();

		registerCapability(Capability.CapabilityType.StagesHighSpeed);
	}


	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}


	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);

	}

}
