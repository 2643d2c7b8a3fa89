/*
 * Handles the cycling power control point for zero-offset calibration and crank length. The send
 * methods encode a request and hand it to executeWriteCommand from the parent helper. The device's
 * reply arrives later in processPacket, which updates the shared state in MustLock and posts the
 * outcome to the matching listener set on the callback handler. Crank length follows a
 * pending-then-confirmed path: a set request records a pending value, and only a successful reply
 * confirms it.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.Distance;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.CrankLength;
import com.prinonor.connector.capabilities.ManualZeroCalibration;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartEnhancedSensorOffsetPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartSensorOffsetPacket;
import com.prinonor.connector.util.PendingValue;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPS_Helper extends ControlPointHelper
		implements ManualZeroCalibration, CrankLength {
	

	private static final Logger L = new Logger("CPMCPS_Helper");

	private final MustLock ML = new MustLock();

	/**
	 * Calibration and crank-length listeners are kept apart, so each notify method reaches only
	 * the listeners of its own capability.
	 */
	private final CopyOnWriteArraySet<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<>();

	public CPMCPS_Helper(Observer observer, BTLECharacteristic.Type controlPointType) {
		super(observer, controlPointType);
	}

	@Override
	public void addListener(ManualZeroCalibration.Listener listener) {
		mManualZeroCalibrationListeners.add(listener);
	}

	@Override
	public void addListener(CrankLength.Listener listener) {
		mCrankLengthListeners.add(listener);
	}

	/**
	 * Returns only the confirmed value, never a pending one, so a set that has not been
	 * acknowledged is not visible here.
	 */
	@Override
	public Distance getCrankLength() {
		synchronized (ML) {
			return ML.crankLength.getConfirmed();
		}
	}

	@Override
	public ManualZeroCalibration.ManualZeroCalibrationResult getManualZeroCalibrationResult() {
		synchronized (ML) {
			return ML.manualZeroCalibrationResult;
		}
	}


	/**
	 * Null until an enhanced calibration succeeds, since processPacket stores only successful
	 * enhanced responses.
	 */
	@Override
	public EnhancedManualZeroCalibrationResult getEnhancedManualZeroCalibrationResult() {
		synchronized (ML) {
			return ML.enhancedManualZeroCalibrationResult;
		}
	}

	/**
	 * The whole switch runs under ML, so stored results and the crank-length confirmation change
	 * together with the notification that reports them; listener calls themselves are posted and
	 * run later.
	 */
	@Override
	public void processPacket(Packet packet) {
		synchronized (ML) {
			switch (packet.getType()) {
				case CPMCPSR_StartSensorOffsetPacket: {
					CPMCPSR_StartSensorOffsetPacket resp = (CPMCPSR_StartSensorOffsetPacket) packet;
					if (resp.success()) {
						ML.manualZeroCalibrationResult = resp;
						notifyManualZeroCalibrationResult(true, resp);
					} else {
						// A failed plain calibration reports null and leaves the last successful
						// result stored.
						notifyManualZeroCalibrationResult(false, null);
					}
					break;
				}
				case CPMCPSR_StartEnhancedSensorOffsetPacket: {
					CPMCPSR_StartEnhancedSensorOffsetPacket resp = (CPMCPSR_StartEnhancedSensorOffsetPacket) packet;
					if (resp.success()) {
						ML.enhancedManualZeroCalibrationResult = resp;
						notifyEnhancedManualZeroCalibrationResult(true, resp);
					} else {
						// Unlike the plain case, a failed enhanced calibration passes the failed
						// response to listeners, though only successes are stored.
						notifyEnhancedManualZeroCalibrationResult(false, resp);
					}
					break;
				}
				case CPMCPSR_SetCrankLengthPacket: {
					CPMCPSR_SetCrankLengthPacket resp = (CPMCPSR_SetCrankLengthPacket) packet;
					if (resp.success()) {
						// Promotes the pending value recorded by sendSetCrankLength to confirmed
						// and reports that value.
						ML.crankLength.confirm();
						notifySetCrankLengthResult(true, ML.crankLength.getConfirmed());
					} else {
						notifySetCrankLengthResult(false, null);
					}
					break;
				}
				case CPMCPSR_GetCrankLengthPacket: {
					CPMCPSR_GetCrankLengthPacket resp = (CPMCPSR_GetCrankLengthPacket) packet;
					if (resp.success()) {
						// The device's own value is confirmed directly without a prior pending
						// value; a reply of 175 becomes Distance.fromMillimeters(175).
						Distance confirmedCrankLength = Distance.fromMillimeters(resp.getCrankLengthMm());
						ML.crankLength.confirm(confirmedCrankLength);
						notifyGetCrankLengthResult(true, confirmedCrankLength);
					} else {
						notifyGetCrankLengthResult(false, null);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public void removeListener(ManualZeroCalibration.Listener listener) {
		mManualZeroCalibrationListeners.remove(listener);
	}

	@Override
	public void removeListener(CrankLength.Listener listener) {
		mCrankLengthListeners.remove(listener);
	}

	/**
	 * True means only that the write was scheduled; the length itself reaches listeners through
	 * processPacket.
	 */
	@Override
	public boolean sendGetCrankLength() {
		L.d("sendGetCrankLength");
		boolean scheduled = executeWriteCommand(CPMCPSR_GetCrankLengthPacket.encodeRequest(),
				Packet.Type.CPMCPSR_GetCrankLengthPacket).success();
		return scheduled;
	}

	@Override
	public boolean sendSetCrankLength(Distance crankLength) {
		L.d("sendSetCrankLength", crankLength);
		// Crank length goes into the request in millimetres via asMillimeters.
		boolean scheduled = executeWriteCommand(CPMCPSR_SetCrankLengthPacket.encodeRequest(crankLength.asMillimeters()),
				Packet.Type.CPMCPSR_SetCrankLengthPacket).success();
		// The requested length is recorded as pending only after the write is scheduled, so a
		// rejected write leaves the pending value untouched.
		if (scheduled) {
			synchronized (ML) {
				ML.crankLength.pending(crankLength);
			}
		}
		return scheduled;
	}

	@Override
	public boolean sendStartManualZeroCalibration() {
		L.d("sendStartManualZeroConfiguration");
		// ML is held while the request is scheduled, so scheduling does not interleave with
		// processPacket handling a reply.
		synchronized(ML) {
			boolean scheduled = executeWriteCommand(CPMCPSR_StartSensorOffsetPacket.encodeRequest(),
					Packet.Type.CPMCPSR_StartSensorOffsetPacket).success();
			return scheduled;
		}
	}

	@Override
	public boolean sendStartEnhancedManualZeroCalibration() {
		L.d("sendStartEnhancedManualZeroCalibration");
		synchronized(ML) {
			boolean scheduled = executeWriteCommand(CPMCPSR_StartEnhancedSensorOffsetPacket.encodeRequest(),
					Packet.Type.CPMCPSR_StartEnhancedSensorOffsetPacket).success();
			return scheduled;
		}
	}

	@Override
	protected void clearListeners() {
		mManualZeroCalibrationListeners.clear();
		mCrankLengthListeners.clear();
	}

	/**
	 * Both capabilities are registered on each connection.
	 */
	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();

		registerCapability(CapabilityType.ManualZeroCalibration);
		registerCapability(CapabilityType.CrankLength);
	}

	/**
	 * Each notify method logs, returns early when its listener set is empty, and posts the loop to
	 * mCallbackHandler with final copies of the arguments.
	 */
	private void notifyGetCrankLengthResult(final boolean success, final Distance crankLength) {
		L.i("notifyGetCrankLengthResult", success, crankLength);
		if (mCrankLengthListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CrankLength.Listener listener : mCrankLengthListeners) {
					listener.onGetCrankLengthResponse(success, crankLength);
				}
			}
		});
	}

	private void notifyManualZeroCalibrationResult(final boolean success,
												   final ManualZeroCalibrationResult manualZeroCalibrationResult) {
		L.i("notifyManualZeroCalibrationResult", success, manualZeroCalibrationResult);
		if (mManualZeroCalibrationListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
					listener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
				}
			}
		});
	}

	/**
	 * Unlike the other notify methods, this one writes no log entry before posting.
	 */
	private void notifyEnhancedManualZeroCalibrationResult(final boolean success,
														   final EnhancedManualZeroCalibrationResult enhancedManualZeroCalibrationResult) {
		if (mManualZeroCalibrationListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
					listener.onEnhancedManualZeroCalibrationResult(success, enhancedManualZeroCalibrationResult);
				}
			}
		});
	}

	private void notifySetCrankLengthResult(final boolean success, final Distance crankLength) {
		L.i("notifySetCrankLengthResult", success, crankLength);
		if (mCrankLengthListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (CrankLength.Listener listener : mCrankLengthListeners) {
					listener.onSetCrankLengthResponse(success, crankLength);
				}
			}
		});
	}

	/**
	 * crankLength separates the last requested length from the device-confirmed one; the two
	 * calibration fields keep the latest successful responses.
	 */
	private static class MustLock {  // fields that require ML (Must Lock) to ensure atomic access
		PendingValue<Distance> crankLength = new PendingValue<>();
		ManualZeroCalibration.ManualZeroCalibrationResult manualZeroCalibrationResult;
		ManualZeroCalibration.EnhancedManualZeroCalibrationResult enhancedManualZeroCalibrationResult;
	}
}
