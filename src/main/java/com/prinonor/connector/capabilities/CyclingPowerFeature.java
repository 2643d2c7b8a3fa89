/*
 * Declares a capability for requesting a power sensor's feature report and for asking whether a
 * given PowerFeatures value is supported.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.connector.packets.cpm.CyclingPowerFeaturePacket;

public interface CyclingPowerFeature extends Capability  {
	public boolean sendReadPowerFeature();
	public boolean isFeatureSupported(CyclingPowerFeaturePacket.PowerFeatures feature);
}
