/*
 * Marker capability: it declares no methods of its own and only extends Capability.
 */
package com.prinonor.connector.capabilities;

public interface CyclingPowerVector extends Capability {
}
