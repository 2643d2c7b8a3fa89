/*
 * Persists capabilities learned at run time in one private SharedPreferences file per connection
 * id. Each capability is a boolean key named after its enum constant. register writes and commits
 * a key, and populate reads every key back into the caller's set. ConnectionParams.getCapabilities
 * merges that set with the expected capabilities.
 */
package com.prinonor.connector.conn.connections.params;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Capability.CapabilityType;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Handles storing Capabilities between usages in a persistent store.
 */
public class CapabilityStore {

    private static final Logger L = new Logger("CapabilityStore");

    private static final String CAPABILITY_STORE = "com.wahoofitness.connector.conn.connections.params.CapabilityStore";

    public static void register(Context context, ConnectionParams connectionParams,
            CapabilityType capabilityType) {
        SharedPreferences prefs = getPrefs(context, connectionParams);
        // commit writes synchronously. The stored value is always true and populate looks only at
        // keys, so a capability can't be recorded as absent.
        prefs.edit().putBoolean(capabilityType.name(), true).commit();
    }

    static void populate(Context context, ConnectionParams connectionParams,
            Set<CapabilityType> register) {
        SharedPreferences prefs = getPrefs(context, connectionParams);
        Map<String, ?> all = prefs.getAll();
        for (Entry<String, ?> entry : all.entrySet()) {
            try {
                // A key that doesn't name a CapabilityType constant throws
                // IllegalArgumentException and is logged and skipped. The rest of the keys are
                // still added.
                CapabilityType capType = Enum.valueOf(CapabilityType.class, entry.getKey());                
                register.add(capType);
            } catch (Exception e) {
                L.e("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    private static SharedPreferences getPrefs(Context context, ConnectionParams params) {
        // One file per device id, e.g. prefix + "-" + address for BTLE.
        return context.getSharedPreferences(CAPABILITY_STORE + "-" + params.getId(), Context.MODE_PRIVATE);
    }
}
