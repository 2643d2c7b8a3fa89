/*
 * Declares a capability whose single operation, setSleep, reports success as a boolean.
 */
package com.prinonor.connector.capabilities.stages;

import com.prinonor.connector.capabilities.Capability;

public interface StagesPower extends Capability {

    boolean  setSleep();
}
