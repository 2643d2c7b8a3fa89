/*
 * Declares two zero-calibration variants, standard and enhanced. Each has its own start method,
 * result interface, listener callback carrying a success flag, and getter for the last result. The
 * standard result holds only a torque offset, while the enhanced one adds an error code, a company
 * id and strain ticks.
 */
package com.prinonor.connector.capabilities;

public interface ManualZeroCalibration extends Capability {
	public static interface ManualZeroCalibrationResult {
		int getTorqueOffset();
	}
	
	/**
	 * Carries combined strain ticks along with separate left and right tick counts.
	 */
	public static interface EnhancedManualZeroCalibrationResult {
		int getStandardErrorCode();
		int getStrainTicks();
		int getCompanyId();
		int getLeftStrainTicks();
		int getRightStrainTicks();
	}
	
	public static interface Listener {
		void onManualZeroCalibrationResult(boolean success, ManualZeroCalibrationResult result);
		void onEnhancedManualZeroCalibrationResult(boolean success, EnhancedManualZeroCalibrationResult result);
	}
	
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	public boolean sendStartManualZeroCalibration();
	public boolean sendStartEnhancedManualZeroCalibration();
	
	public ManualZeroCalibrationResult getManualZeroCalibrationResult();
	public EnhancedManualZeroCalibrationResult getEnhancedManualZeroCalibrationResult();
}
