package com.prinonor.connector.listeners.discovery;

import com.prinonor.connector.HardwareConnectorTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * An object containing the discovery result codes per network type.
 */
public class DiscoveryResult {
    /**
     * Keyed by network type; a later put for the same type replaces the earlier code.
     */
    private final Map<HardwareConnectorTypes.NetworkType, DiscoveryResultCode> results = new HashMap<HardwareConnectorTypes.NetworkType, DiscoveryResultCode>();

    /**
     * Create a discovery result with BTLE and/or ANT data codes.
     *
     * @param btleCode the BTLE result code (if it is known)
     * @param antCode  the ANT result code (if it is known)
     */
    public DiscoveryResult(DiscoveryResultCode btleCode, DiscoveryResultCode antCode) {
        // Either code may be null, meaning "not known". getResult turns a stored null into FAILED,
        // so passing null reads the same as passing FAILED.
        results.put(HardwareConnectorTypes.NetworkType.BTLE, btleCode);
        results.put(HardwareConnectorTypes.NetworkType.ANT, antCode);
    }

    /**
     * Create a <code>DiscoveryResult</code> with multiple result codes.
     *
     * @param networkCodes a map containing NetworkType values as keys and their discovery result codes as values
     */
    public DiscoveryResult(Map<HardwareConnectorTypes.NetworkType, DiscoveryResultCode> networkCodes) {
        // A null map leaves the result empty, so every network then reports FAILED.
        if (networkCodes != null) {
            results.putAll(networkCodes);
        }
    }

    /**
     * Get the result of the discovery for the network type. Will default to DiscoveryResultCode#FAILED if no result is
     * known for the network.
     *
     * @param type the type of network for which to get the result
     * @return the discovery result
     */
    public DiscoveryResultCode getResult(HardwareConnectorTypes.NetworkType type) {
        // A missing key and a stored null look the same here. Callers cannot tell an unknown
        // result from a real failure.
        DiscoveryResultCode result = results.get(type);
        if (result != null) {
            return result;
        } else {
            return DiscoveryResultCode.FAILED;
        }
    }

    @Override
    public String toString() {
        return "DiscoveryResult [" + results + "]";
    }

    /**
     * Result codes that can be returned while attempting to enable discovery.
     */
    public enum DiscoveryResultCode {
        /**
         * Discovery was enabled successfully.
         */
        SUCCESS(0x0),
        /**
         * The hardware is not supported on the current device.
         */
        HARDWARE_NOT_SUPPORTED(0x1),
        /**
         * Discovery is already in progress.
         */
        DISCOVERY_ALREADY_IN_PROGRESS(0x2),
        /**
         * The hardware is available but not enabled.
         */
        HARDWARE_NOT_ENABLED(0x3),
        /**
         * A general failure occurred during enabling of discovery.
         */
        FAILED(0x4),
        /**
         * Discovery failed because the required permissions were not granted.
         */
        INSUFFICIENT_PERMISSIONS(0x5),
        /**
         * Discovery failed because Location Services are disabled.
         */
        LOCATION_SERVICES_DISABLED(0x6);

        /**
         * Cached because values() builds a new array on each call. fromCode scans this array.
         */
        public static final DiscoveryResultCode[] VALUES = values();

        private final byte code;

        DiscoveryResultCode(int code) {
            // Narrowed to byte. The defined codes 0x0 to 0x6 fit without loss.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        /**
         * The byte field widens to int for the comparison, so an argument outside -128..127 never
         * matches. An unknown code returns null, not FAILED.
         */
        public static DiscoveryResultCode fromCode(int resultCode) {
            for (DiscoveryResultCode result : VALUES) {
                if (result.code == resultCode) {
                    return result;
                }
            }

            return null;
        }
    }
}
