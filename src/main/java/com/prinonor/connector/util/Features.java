/*
 * Keeps a process-wide set of feature flags that are switched on by UUID keys. enable and disable
 * parse a key string, find the Type whose two stored longs equal the UUID's halves, and add that
 * Type to or remove it from a static set. isEnabled is true for a type in that set or for one
 * marked enabled by default. The firmware queries combine an SDK-level flag, chosen by the running
 * Android API level, with a product flag that only STAGES_POWER can pass.
 */
package com.prinonor.connector.util;

import android.os.Build;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.conn.connections.params.ProductType;

import java.util.EnumSet;
import java.util.UUID;

public class Features {

    private static final Logger L = new Logger("Features");

    // *************************************************************************************
    // Please note - ALL the features not marked as enabled by default are disabled !!!!!
    // They have to be explicitly be enabled by key (the UUID associated with the feature).
    // See 'enum Type' below to see the features that can be explicitly enabled
    // by UUID.
    //
    public enum Type {

        // 'isEnabledByDefault' is set to TRUE if the feature is the default choice:

        ADMIN_CONFIRMED_CONNECTION(-1103833908732997767L, -8710451073919780998L),
        /**
         * The only constant built with enabledByDefault true; isEnabled ORs that with the set, so
         * disable cannot turn it off.
         */
        FIRMWARE_CHECK_POST_SDK18(-2893291087089415764L, -5417772219284120659L, true),
        FIRMWARE_CHECK_PRE_SDK18(-8337533708643775205L, -5718415662620916654L),
        FIRMWARE_CHECK_STAGES(5071738535393707105L, -7951345257460414717L),
        FIRMWARE_UPGRADE_POST_SDK18(2742998735735440036L, -7734123329851310238L),
        FIRMWARE_UPGRADE_PRE_SDK18(-4170584839552348652L, -5897920285843409830L),
        FIRMWARE_UPGRADE_STAGES(1712944628979876766L, -6696989852494188351L),
        ENABLE_SIM_STACK(-3094825951671466142L, -4847762715712822423L),
        BTLE_SINGLE_SCAN(-3771155207610676178L, -6664353600777604708L),
        DEVICE_BOLT(-7474668565058010365L, -5926788005308557597L),
        DISABLE_ANT_STACK(1053306212572349368L, -8975285064585178214L),
        DISABLE_BTLE_STACK(8472666754823963687L, -5669685284814480703L);

        /**
         * High and low 64 bits of the feature's UUID key, compared directly in uuidMatch without
         * building a UUID.
         */
        private final long msb;
        private final long lsb;

        private final boolean enabledByDefault;

        /**
         * Cached because values() returns a fresh copy on each call.
         */
        public static final Type[] VALUES = values();

        Type(long msb, long lsb) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = false;
        }

        Type(long msb, long lsb, boolean enabledByDefault) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = enabledByDefault;
        }

        /**
         * The feature is enabled by default, unless explicitly disabled
         * 
         * @return true if will be enabled by default
         */
        private boolean isEnabledByDefault() {
            return enabledByDefault;
        }

        /** @return true if this key matches the feature's key */
        private boolean uuidMatch(UUID uuid) {
            return (uuid.getMostSignificantBits() == msb)
                    && (uuid.getLeastSignificantBits() == lsb);
        }
    }

    /**
     * Types switched on by key at run time; it starts empty, so only default-enabled types count
     * until enable succeeds.
     */
    private static final EnumSet<Type> enabled = EnumSet.noneOf(Type.class);

    /**
     * Surrounding whitespace is trimmed first. Returns true when the key names a feature, even one
     * already enabled. A well-formed but unknown UUID returns false, and a null or malformed key
     * throws inside the try (NullPointerException or IllegalArgumentException), which is logged
     * and returns false.
     */
    public static boolean enable(String key) {

        try {
            UUID uuid = UUID.fromString(key.trim());
            for (Type type : Type.VALUES) {
                if (type.uuidMatch(uuid)) {
                    enabled.add(type);
                    L.i("enable", type);
                    return true;
                }
            }
            L.e("enable unrecognized key", key);
            return false;
        } catch (Exception e) {
            L.e("enable", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same key handling as enable; returns true for a known key even when the type is enabled by
     * default, though that type stays enabled.
     */
    public static boolean disable(String key) {

        try {
            UUID uuid = UUID.fromString(key.trim());
            for (Type type : Type.VALUES) {
                if (type.uuidMatch(uuid)) {
                    enabled.remove(type);
                    L.i("disable", type);
                    return true;
                }
            }
            L.e("disable unrecognized key", key);
            return false;
        } catch (Exception e) {
            L.e("disable", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isEnabled(Type type) {
        return type.isEnabledByDefault() || enabled.contains(type);
    }

    /**
     * @return true if the firmware upgrade is enabled
     */
    public static boolean isFirmwareUpgradeEnabled(ProductType productType) {

        boolean isUpgradeEnabled = false;

        // Strictly greater, so API level 18 itself takes the pre-18 flag.
        boolean runningPostSDK18 = (Build.VERSION.SDK_INT > 18);

        if (runningPostSDK18)
            isUpgradeEnabled = isEnabled(Type.FIRMWARE_UPGRADE_POST_SDK18);
        else
            isUpgradeEnabled = isEnabled(Type.FIRMWARE_UPGRADE_PRE_SDK18);

        if (!isUpgradeEnabled) {
            L.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        // Overwrites the SDK result: once past the gate above, the product test alone decides.
        isUpgradeEnabled = productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_UPGRADE_STAGES);

        if (isUpgradeEnabled) {
            L.i("isUpgradeEnabled upgrade enabled for productType", productType);
        } else {
            L.i("isUpgradeEnabled upgrade not enabled for productType", productType);
        }

        return isUpgradeEnabled;
    }

    /**
     * @return true if the firmware check is enabled
     */
    public static boolean isFirmwareCheckEnabled(ProductType productType) {

        boolean isCheckEnabled = false;

        boolean isRunningPostSDK18 = (Build.VERSION.SDK_INT > 18);

        if (isRunningPostSDK18)
            isCheckEnabled = isEnabled(Type.FIRMWARE_CHECK_POST_SDK18);
        else
            isCheckEnabled = isEnabled(Type.FIRMWARE_CHECK_PRE_SDK18);

        if (!isCheckEnabled) {
            L.i("isCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        isCheckEnabled = productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_CHECK_STAGES);

        if (isCheckEnabled) {
            L.i("isCheckEnabled check enabled for productType", productType);
        } else {
            L.i("isCheckEnabled check not enabled for productType", productType);
        }

        return isCheckEnabled;
    }
}
