/*
 * Declares reads of device-information strings keyed by Type. Each read is requested per Type,
 * getDeviceInfo looks a value up by Type, and listeners receive each value paired with its Type.
 */
package com.prinonor.connector.capabilities;

public interface DeviceInfo extends Capability {
	public enum Type
	{
		FIRMWARE_REVISION,
		HARDWARE_REVISION,
		MANUFACTURER_NAME,
		MODEL_NUMBER,
		SOFTWARE_REVISION,
		SYSTEM_ID,
		DEVICE_NAME,
		SERIAL_NUMBER
	};
	
	public interface Listener {
		void onDeviceInfo(Type type, String value);
	}
	
	public boolean sendReadDeviceInfo(Type type);
	public String getDeviceInfo(Type type);
	
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
}
