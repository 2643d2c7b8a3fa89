/*
 * Maps each BTLE product type to the capabilities its device is expected to have;
 * BTLEConnectionParams.getExpectedCapabilities uses this lookup. The switch builds a fresh array
 * on every call. getCapabilities wraps that array in a HashSet and keeps it in a static map, so
 * each product type is converted once and later calls return the same set instance. The
 * class-level lock on getCapabilities guards the HashMap across threads.
 */
package com.prinonor.connector.conn.connections.params;

import com.prinonor.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BTLEProductCapabilityLookup {

    /**
     * The cached HashSets themselves are returned, so a caller that modifies one changes the
     * result of every later lookup for that product type.
     */
    private static final Map<ProductType, Collection<CapabilityType>> sCachedLookup = new HashMap<ProductType, Collection<CapabilityType>>();

    /**
     * @return the CapabilityTypes associated with productType, cached after the first lookup
     */
    public synchronized static Collection<CapabilityType> getCapabilities(
            ProductType productType) {
        Collection<CapabilityType> capabilities = sCachedLookup.get(productType);
        if (capabilities == null) {
            CapabilityType[] types = getCapabilityTypes(productType);
            capabilities = new HashSet<CapabilityType>(Arrays.asList(types));
            // Only successful lookups are cached. A type that reaches the default case throws
            // before put, so it throws again on each call.
            sCachedLookup.put(productType, capabilities);
        }
        return capabilities;
    }


    /**
     * @return the CapabilityTypes associated with productType
     */
    private static CapabilityType[] getCapabilityTypes(ProductType productType) {
        switch (productType) {
            case STAGES_POWER:
                return new CapabilityType[] { CapabilityType.CrankRevs, CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion };
            case STAGES_DFU:
                // This case and the next return an empty array, so params of these types report
                // only capabilities previously registered in CapabilityStore.
                return new CapabilityType[] { };
            case NORDIC_DFU_MODE:
                return new CapabilityType[] { };
            case GENERIC_BIKE_POWER:
                return new CapabilityType[] { CapabilityType.BikePower };
            case GENERIC_HEARTRATE:
                return new CapabilityType[] { CapabilityType.Heartrate };
            // The other product types that the SIM stack announces.
            case GENERIC_FOOTPOD:
                return new CapabilityType[] { CapabilityType.RunSpeed, CapabilityType.RunStepRate };
            case WAHOO_RPM:
                return new CapabilityType[] { CapabilityType.CrankRevs };
            case WAHOO_BLUESC:
                return new CapabilityType[] { CapabilityType.CrankRevs, CapabilityType.WheelRevs };
            case WAHOO_RFLKT_PLUS:
                return new CapabilityType[] { CapabilityType.Rflkt };
            default:
                // A product type with no case throws AssertionError. A null productType throws
                // NullPointerException at the switch instead, and neither result is cached.
                throw new AssertionError("Unexpected enum constant " + productType);
        }
    }
}
