/*
 * Declares a capability whose one method requests the sensor-location value.
 */
package com.prinonor.connector.capabilities;

public interface CyclingPowerSensorLocation extends Capability {
	public boolean sendReadSensorLocation();
}
