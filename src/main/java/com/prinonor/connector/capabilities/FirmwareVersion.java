/*
 * Declares firmware-version queries and listener callbacks for the current version and for an
 * upgrade-required notice with current and target versions; unlike the other interfaces here, it
 * does not extend Capability.
 */
package com.prinonor.connector.capabilities;

public interface FirmwareVersion {
	public interface Listener {
		void onFirmwareUpgradeRequired(String currentVersion, String targetVersion);
		void onFirmwareVersion(String version);
	}

	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	public boolean isFirmwareUpgradeRequired();
	public String getFirmwareVersion();
	public String getRecommendedFirmwareVersion();
	public String getFirmwareDescription(String version);
}
