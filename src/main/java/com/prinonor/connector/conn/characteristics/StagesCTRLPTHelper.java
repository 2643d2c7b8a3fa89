/*
 * Bridges a Stages control point characteristic in both directions. Outgoing requests are encoded
 * by StagesCTRLPTPacket and written through executeWrite. Replies arrive later as control point
 * packets, and processPacket forwards them to processControlPointPacket, which picks a listener
 * callback by op code. Set commands report their op code and result code, while get and calibrate
 * commands report the decoded value. The service version from the last settings reply is kept in a
 * static field, and it decides which slope command setSlope sends.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import stages.BikePowerTypes;

public class StagesCTRLPTHelper extends ControlPointHelper implements StagesCTRLPT {

	private static final Logger L = new Logger("StagesCTRLPTHelper");

	/**
	 * Copy-on-write, so a listener can add or remove listeners from inside a callback without
	 * disturbing the loop that is calling it.
	 */
	final Set<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

	/**
	 * Static, so one value is shared by every instance regardless of which device reported it. It
	 * is 0 until the first GET_SETTINGS reply, so setSlope uses the older slope request until
	 * then.
	 */
	private static int serviceVersion;

	public StagesCTRLPTHelper(ControlPointHelper.Observer observer, BTLECharacteristic.Type type) {
		super(observer, type);
	}




	/**
	 * Each notify method calls every listener synchronously on the current thread and posts
	 * nothing to a handler. A slow listener therefore delays processing of the packet that
	 * triggered it.
	 */
	public void notifyDacValue(int dac) {
		for ( final Listener l : mListeners )
			l.onDacValue(dac);
	}



	public void notifyTemperature(double temperature) {
		for ( final Listener l : mListeners ) l.onTemperature(temperature);
	}




	public void notifyCalibrateForceValue(int offsetForceResponse) {
		for ( final Listener l : mListeners ) l.onCalibrateForce(offsetForceResponse);		
	}




	public void notifySettings(int antId, int pairedAntId, double slope, double tempSlope, double crankLength,int currDACVal,final BikePowerTypes.CrankPosition pos, BikePowerTypes.CrankPairing bind, BikePowerTypes.BikeTypeV3 bikeType, int ver ) {
		for ( final Listener l : mListeners )
			l.onSettings(antId, pairedAntId, slope, tempSlope, crankLength, currDACVal, pos, bind, bikeType, ver);
		// Stored after the listeners have run, so a listener that calls setSlope from onSettings
		// still gets the previous version.
		StagesCTRLPTHelper.serviceVersion = ver;
	}



	public void notifySerialNumber(long serialNumber) {
		for ( final Listener l : mListeners ) l.onSerialNumber(serialNumber);	
	}



	public void notifySettleTime(long settleTime) {
		for ( final Listener l : mListeners ) l.onSettleTime(settleTime);		
	}


	private void notifyLastZeroOffset(int offset) {
		for ( final Listener l : mListeners ) l.onLastZeroOffset(offset);
	}




	public void notifyConfirmPairingActive(boolean isActive) {
		for ( Listener l : mListeners )
			l.onConfirmPairingActive(isActive);		
	}


	public void notifySetValueResponse(StagesCTRLPTPacket.StagesControlPointOpCode opCode,
			StagesCTRLPTPacket.StagesControlPointResultCode resultCode) {
		for ( final Listener l : mListeners )
			l.onSetValueResponse(opCode, resultCode);
	}



	private void notifyNonlinearValues(double thresholdKg, double adjustUpKg, double adjustDownKg) {
		for ( final Listener l : mListeners )
			l.onNonlinearValues(thresholdKg, adjustUpKg, adjustDownKg);
	}

	private void notifyCrankModel(BikePowerTypes.CrankModel crankModel) {
		for ( final Listener l : mListeners )
			l.onCrankModel(crankModel);
	}

	private void notifyLRReception(int totalPacketCount, int rightPacketCount, int seqPeriod) {
		for ( final Listener l : mListeners )
			l.onLRReception(totalPacketCount, rightPacketCount, seqPeriod);		
	}

	private void notifyHifiSlope(double hifiSlope) {
		for ( final Listener l : mListeners )
			l.onHifiSlope(hifiSlope);		
	}


	private void notifyGyroEnabled(boolean gyroEnabled) {
		for ( final Listener l : mListeners )
			l.onGyroEnabled(gyroEnabled);		
	}


	private void notifyCrankOrientation(int orientation) {
		for (final Listener l: mListeners)
			l.onCrankOrientation(orientation);
	}


	private void processControlPointPacket(StagesCTRLPTPacket cp) {

		// Op codes not listed below fall to the default branch and reach no listener.
		switch( cp.getOpCode() )
		{
		// Every set command, including SET_SLEEP, shares one acknowledgement callback. Listeners
		// tell the replies apart by the op code passed along with the result code.
		case SET_ANT_ID:
		case SET_CRANK_LENGTH: 
		case SET_CRANK_TYPE:
		case SET_DAC:
		case SET_PAIRED_ANT_ID:
		case SET_SERIAL_NUMBER:
		case SET_SETTLE_TIME:
		case SET_SLOPE:
		case SET_HIFI_SLOPE:
		case SET_TEMP_SLOPE:
		case SET_CRANK_MODEL:
		case SET_NONLINEAR_VALUES:
		case SET_SLEEP:
		case SET_GYRO_ENABLED:
		case SET_CRANK_ORIENTATION:
			notifySetValueResponse( cp.getOpCode(), cp.getResultCode() );
			break;					

		case GET_CRANK_MODEL:
			notifyCrankModel( cp.getCrankModel() );
			break;

		case GET_CRANK_ORIENTATION:
			notifyCrankOrientation(cp.getCrankOrientation());
			break;

		// A DAC calibration reply reports the resulting DAC value through the same callback as a
		// plain DAC read.
		case CALIBRATE_DAC:
		case GET_DAC:
			notifyDacValue( cp.getDac() );
			break;	

		case GET_HIFI_SLOPE:
			notifyHifiSlope(cp.getHifiSlope());
			break;

		case GET_NONLINEAR_VALUES:
			notifyNonlinearValues( cp.getThresholdKg(), cp.getAdjustUp(), cp.getAdjustDown() );
			break;

		case GET_SERIAL_NUMBER:
			notifySerialNumber( cp.getSerialNumber() );
			break;

		// This reply also updates the static service version through notifySettings, which changes
		// how setSlope behaves afterwards.
		case GET_SETTINGS:
			notifySettings( cp.getAntId(), cp.getPairedAntId(), cp.getSlope(), cp.getTempSlope(), cp.getCrankLength(),  cp.getDac(), cp.getCrankPosition(), cp.getCrankPairing(), cp.getBikeType(), cp.getServiceVersion() );
			break;

		case GET_SETTLE_TIME:		
			notifySettleTime( cp.getSettleTime() );
			break;
		case GET_TEMPERATURE:
			notifyTemperature( cp.getTemperature() );
			break;
		case GET_LAST_ZERO_OFFSET:
			notifyLastZeroOffset( cp.getLastZeroOffset() );
			break;

		case CALIBRATE_FORCE:
			notifyCalibrateForceValue( cp.getOffsetResponse() );
			break;

		case CONFIRM_PAIRING_ACTIVE:
			notifyConfirmPairingActive( cp.getPairingActive());
			break;

		case LR_RECEPTION:
			notifyLRReception( cp.getReceptionTimestamp(), cp.getRightPacketCount(), cp.getPeriod() );
			break;
		case GET_GYRO_ENABLED:
			notifyGyroEnabled( cp.getGyroEnabled() );
			break;
		default:
			break;		
		}

	}


	@Override
	public void processPacket(Packet p) {
		if ( p.isType(Packet.Type.SCS_ControlPointPacket) ) 
			processControlPointPacket( (StagesCTRLPTPacket) p);
	}


	@Override
	protected void clearListeners() {
		mListeners.clear();		
	}


	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}


	@Override
	public void removeListener(Listener listener) {		
		mListeners.remove(listener);
	}


	/**
	 * The capability is registered only after the base class has handled the connection.
	 */
	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();
		registerCapability(Capability.CapabilityType.StagesControlPoint);
	}


	/**
	 * True only reflects success() of the write. Any reply arrives later through processPacket and
	 * a listener callback. The op code is the write's id, so a queued request replaces only a
	 * queued one of the same op code, not another screen's next request.
	 */
	private boolean executeWrite(byte[] request) {
		// Indexing request[2] requires every encoded request to be at least three bytes long.
		return executeWriteCommand(request, Packet.Type.SCS_ControlPointPacket, request[2]).success();
	}


	/**
	 * The settings values come back later through onSettings, which is dispatched from the
	 * GET_SETTINGS case.
	 */
	@Override
	public boolean getSettings() {
		return executeWrite( StagesCTRLPTPacket.encodeGetSettingsRequest() );
	}

	@Override
	public boolean getHifiSlope() {
		return executeWrite( StagesCTRLPTPacket.encodeGetHifiSlope() );
	}


	@Override
	public boolean getSerialNumber() {		
		return executeWrite( StagesCTRLPTPacket.encodeGetSerialNumber() );
	}


	@Override
	public boolean startDFU() {
		return executeWrite( StagesCTRLPTPacket.encodeDFURequest() );
	}


	@Override
	public boolean setDAC(int dac) {
		return executeWrite( StagesCTRLPTPacket.encodeSetDACRequest( dac ) );
	}

	@Override
	public boolean getDAC() {
		return executeWrite( StagesCTRLPTPacket.encodeGetDACRequest() );
	}


	@Override
	public boolean getTemperature() {
		return executeWrite( StagesCTRLPTPacket.encodeGetTemperature() );
	}


	@Override
	public boolean getSettleTime() {		
		return executeWrite( StagesCTRLPTPacket.encodeGetSettleTime() );
	}


	@Override
	public boolean getLastZeroOffset() {
		return executeWrite( StagesCTRLPTPacket.encodeGetLastZeroOffset() );
	}



	@Override
	public boolean getNonlinearValues() {
		return executeWrite( StagesCTRLPTPacket.encodeGetNonlinearValues() );
	}



	@Override
	public boolean getCrankModel() {
		return executeWrite( StagesCTRLPTPacket.encodeGetCrankModel() );
	}

	@Override
	public boolean getCrankOrientation() {
		return executeWrite( StagesCTRLPTPacket.encodeGetCrankOrientation() );
	}

	@Override
	public boolean confirmPairingActive() {
		return executeWrite( StagesCTRLPTPacket.encodeConfirmPairingActive() );
	}



	@Override
	public boolean setSerialNumber(long serialNumber) {		
		return executeWrite( StagesCTRLPTPacket.encodeSetSerialNumber(serialNumber) );		
	}

	@Override
	public boolean setGyroEnabled(boolean enabled) {
		return executeWrite( StagesCTRLPTPacket.encodeSetGyroEnabledRequest(enabled));
	}

	@Override
	public boolean getGyroEnabled() {
		return executeWrite( StagesCTRLPTPacket.encodeGetGyroEnabledRequest());
	}


	@Override
	public boolean setSlope(double slope) {
		// Example: with serviceVersion 3, or before any settings reply (0), the slope request is
		// written. With 4 or more, the same value is sent through setHifiSlope instead.
		if (serviceVersion < 4)
			return executeWrite( StagesCTRLPTPacket.encodeSetSlopeRequest(slope) );
		else
			return setHifiSlope(slope);
	}

	@Override
	public boolean setHifiSlope(double hifiSlope){
		return executeWrite( StagesCTRLPTPacket.encodeSetHifiSlope(hifiSlope) );
	}


	@Override
	public boolean setAntId(int antId) {
		return executeWrite( StagesCTRLPTPacket.encodeSetAntIdRequest(antId) );
	}


	@Override
	public boolean setPairedAntId(int pairedAntID) {
		return executeWrite( StagesCTRLPTPacket.encodeSetPairedAntIdRequest(pairedAntID) );
	}




	@Override
	public boolean setCrankLength(double crankLength) {
		return executeWrite( StagesCTRLPTPacket.encodeSetCrankLengthRequest(crankLength) );
	}

	@Override
	public boolean setTempSlope(double tempSlope) {
		return executeWrite( StagesCTRLPTPacket.encodeSetTempSlopeRequest(tempSlope) );
	}

	@Override
	public boolean setSettleTime(long settleTime) {		
		return executeWrite( StagesCTRLPTPacket.encodeSetSettleTime(settleTime) );
	}

	@Override
	public boolean setNonlinearValues(double thresholdKg, double adjustUpKg, double adjustDownKg) {
		return executeWrite( StagesCTRLPTPacket.encodeSetNonlinearValues(thresholdKg, adjustUpKg, adjustDownKg) );
	}

	@Override
	public boolean setCrankModel(BikePowerTypes.CrankModel crankModel) {
		return executeWrite( StagesCTRLPTPacket.encodeSetCrankModel(crankModel) );
	}

	@Override
	public boolean setCrankOrientation(int orientation) {
		return executeWrite( StagesCTRLPTPacket.encodeSetCrankOrientation(orientation) );
	}

	@Override
	public boolean calibrateDac() {
		return executeWrite( StagesCTRLPTPacket.encodeCalibrateDacRequest() );
	}

	@Override
	public boolean setCrankType(BikePowerTypes.CrankPosition crankPos, BikePowerTypes.CrankPairing crankBind, BikePowerTypes.BikeTypeV3 bike) {
		return executeWrite( StagesCTRLPTPacket.encodeSetCrankType(crankPos, crankBind, bike) );
	}


	@Override
	public boolean calibrateForce() {
		return executeWrite( StagesCTRLPTPacket.encodeCalibrateForce() );
	}



	@Override
	public boolean setSleep() {
		return executeWrite( StagesCTRLPTPacket.encodeSetSleep() );
	}


	@Override
	public boolean setHighSpeedMode(boolean enable) {
		L.i("Setting high speed mode to " + enable);
		return executeWrite( StagesCTRLPTPacket.encodeSetHighSpeedMode(enable) );
	}
}
