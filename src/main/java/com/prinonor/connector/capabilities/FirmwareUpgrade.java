/*
 * Declares firmware-upgrade control: start an upgrade with or without an explicit firmware path,
 * cancel it, and poll its state. Download progress and flash progress are tracked separately.
 * Failures are reported through FirmwareUpgradeResult, both to listeners and as the last stored
 * result.
 */
package com.prinonor.connector.capabilities;

public interface FirmwareUpgrade extends Capability {
	public enum FirmwareUpgradeResult
	{
		BUSY,
		DEVICE_CONNECTION_ERROR,
		DEVICE_CRC_ERROR,
		DEVICE_ERROR,
		DEVICE_NO_DFU_MODE,
		DEVICE_TIMEOUT,
		DOWNLOAD_CONNECTION_ERROR,
		DOWNLOAD_SERVER_ERROR,
		ENCRYPTED_NOT_SUPPORTED,
		FIRMWARE_MISSING_ERROR,
		FIRMWARE_PARSE_ERROR,
		FIRMWARE_UPGRADE_NOT_SUPPORTED,
		INVALID_TARGET_LOCATION_AB,
		NOT_READY,
		SUCCESS,
		UNRECOGNIZED_DEVICE,
		UPGRADE_ALREADY_IN_PROGRESS,
		USER_CANCELLED,
		FILE_ERROR;

		/**
		 * True only for SUCCESS; every other constant, including BUSY and NOT_READY, counts as not
		 * successful.
		 */
		public boolean success() {
			return this == SUCCESS;
		}
	}

	/**
	 * Download and flash report separate progress streams, each carrying a percent and a finished
	 * flag, while failures come through their own callback.
	 */
	public interface Listener {
		public void onFirmwareDownloadProgressChanged(int percent, boolean finished);
		public void onFirmwareFlashProgressChanged(int percent, boolean finished);
		public void onFirmwareUpgradeFailed(FirmwareUpgradeResult result);
	}
	
	public boolean isFirmwareUpgradeInProgress();
	public int getFirmwareDownloadProgess();
	public int getFirmwareFlashProgess();
	public FirmwareUpgradeResult getLastFirmwareUpgradeResult();

	public FirmwareUpgradeResult upgradeFirmware();
	public FirmwareUpgradeResult upgradeFirmware(String firmwarePath);
	public void cancelFirmwareUpgrade();

	public void addListener(Listener listener);
	public void removeListener(Listener listener);
}
