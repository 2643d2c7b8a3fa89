package com.prinonor.connector.capabilities;

import android.util.Log;

import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;

import stages.BikePowerTypes;

public interface StagesCTRLPT extends Capability {
	/**
	 * An abstract class rather than an interface, so every callback has a logging default.
	 * Subclasses override only what they handle, and any other event is just logged at info level.
	 */
	public abstract class Listener
	{
		public void onDacValue(int value) { Log.i(StagesCTRLPT.TAG, "DAC value received"); }
		public void onSlopeValue(double slope) { Log.i(StagesCTRLPT.TAG, "Slope received"); }
		public void onHifiSlope(double value) { Log.i(StagesCTRLPT.TAG, "Hifi slope received " + value); }
		public void onTemperature(double temperature) { Log.i(StagesCTRLPT.TAG, "Temperature received"); }
		public void onCalibrateForce(int value) {Log.i(StagesCTRLPT.TAG, "Calibrate force value received");}
		/**
		 * The default ignores every argument; a subclass that needs any setting must override this
		 * full signature.
		 */
		public void onSettings(int antId, int pairedAntId, double slope, double tempSlope, double crankLength, int dac,
							   BikePowerTypes.CrankPosition position, BikePowerTypes.CrankPairing pairing, BikePowerTypes.BikeTypeV3 bikeType, int version) {
			Log.i(StagesCTRLPT.TAG, "Settings received"); }
		public void onSerialNumber(long value) {Log.i(StagesCTRLPT.TAG, "Serial number received");}
		public void onSettleTime(long value){Log.i(StagesCTRLPT.TAG, "Settle time received");}
		public void onLastZeroOffset(int value) {Log.i(StagesCTRLPT.TAG, "Offset value received"); }
		public void onConfirmPairingActive(boolean value) {Log.i(StagesCTRLPT.TAG, "Pairing active received");}
		/**
		 * The default logs only the result code, not the opcode.
		 */
		public void onSetValueResponse(final StagesCTRLPTPacket.StagesControlPointOpCode opCode, final StagesCTRLPTPacket.StagesControlPointResultCode resultCode) {Log.i(StagesCTRLPT.TAG, "Set value response received " + resultCode);}
		/**
		 * Each value is logged with four decimals, e.g. 1.5 prints as 1.5000.
		 */
		public void onNonlinearValues(double v1, double v2, double v3) {Log.i(StagesCTRLPT.TAG, String.format("Nonlinear values received %.04f, %.04f, %.04f", v1, v2, v3));}
		public void onCrankModel(BikePowerTypes.CrankModel model) {Log.i(StagesCTRLPT.TAG, "Crank Model received " + model);}
		public void onLRReception(int rightRSSI, int leftRSSI, int btLevel) {Log.i(StagesCTRLPT.TAG, String.format("Received LR reception data %d - %d - %d", rightRSSI, leftRSSI, btLevel));}
		public void onGyroEnabled(boolean value) {Log.i(StagesCTRLPT.TAG, String.format("gyro Enabled value %b", value));}
		public void onCrankOrientation(int value) {Log.i(StagesCTRLPT.TAG, String.format("Received crank orientation %d", value));}
	}

	/**
	 * Interface fields are implicitly public static final; the Listener defaults log under this
	 * tag.
	 */
	static final String TAG = "StagesCTRLPT";
	
	/**
	 * The request methods below return only a boolean. Values read from the device are not
	 * returned by them and reach registered listeners through callbacks.
	 */
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	/**
	 * Get current DAC
	 * @return true/false
	 */
	public boolean getDAC();
	
	/**
	 * Set DAC
	 * @param dac
	 * @return true/false
	 */
	public boolean setDAC(int dac);
	
	/**
	 * Set Slope (resistance)
	 * @param slope
	 * @return true/false
	 */
	public boolean setSlope(double slope);

	public boolean setTempSlope(double tempSlope);
	
	public boolean setSerialNumber(long serial);
	
	/**
	 * Calibrate the DAC of the bike automatically
	 * @return true/false
	 */
	public boolean calibrateDac();
	
	public boolean calibrateForce();
	
	/**
	 * Get the latest temperature from the bike
	 * @return true/false
	 */
	public boolean getTemperature();
	
	public boolean getLastZeroOffset();
	
	public boolean setAntId(int ant);
	
	public boolean getSerialNumber();
	
	public boolean getSettings();
	
	/**
	 * Set Settle time
	 */
	public boolean setSettleTime(long time);
	
	/**
	 * Get the latest value of the settle time
	 */
	public boolean getSettleTime();
	
	/**
	 * Enter sleep mode
	 */
	public boolean setSleep();
	
	public boolean getHifiSlope();

	public boolean setHifiSlope(double hifiSlope);
	
	/**
	 * Set the crank position, pairing and bike type
	 */
	public boolean setCrankType(final BikePowerTypes.CrankPosition position, final BikePowerTypes.CrankPairing pairing, final BikePowerTypes.BikeTypeV3 bikeType);
	
	public boolean confirmPairingActive();
	
	public boolean setPairedAntId(int antId);
	
	/**
	 * Set the nonlinear values for calibration
	 */
	public boolean setNonlinearValues(double v1, double v2, double v3);
	
	/**
	 * Get the nonlinear values for calibration
	 */
	public boolean getNonlinearValues();

	/**
	 * Get the current crank model
	 */
	public boolean getCrankModel();
	
	public boolean startDFU();
	
	/**
	 * Set the current chainring crank length
	 */
	public boolean setCrankLength(double length);

	/**
	 * @param mode
	 * @return true/false
	 */
	public boolean setHighSpeedMode(boolean mode);

	public boolean setCrankModel(BikePowerTypes.CrankModel model);
	
	public boolean setGyroEnabled(boolean enabled);
	
	public boolean getGyroEnabled();
	
	/**
	 * Set the crank orientation
	 */
	public boolean setCrankOrientation(int orientation);
	
	/**
	 * Get the crank orientation
	 */
	public boolean getCrankOrientation();
}
