/*
 * Groups several ConnectionParams that are treated as one physical sensor under a single id,
 * either a random UUID or one given by the caller. merge adds a params object only when its BTLE
 * name ends in the same four-hex-digit ANT id as an existing member. The set's name, sensor type,
 * product type, RSSI and capabilities are then derived from all members, preferring BTLE members
 * and non-generic product types. equals and hashCode use the id alone. Every access to the member
 * set goes through the ML monitor. serialize and deserialize store the id plus each member's JSON.
 */
package com.prinonor.connector.conn.connections.params;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.prinonor.common.log.Logger;
import com.prinonor.common.util.Array;
import com.prinonor.connector.HardwareConnectorTypes.SensorType;
import com.prinonor.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionParamsSet {

    private static final Logger L = new Logger("ComboConnectionParams");

    private static class MustLock {
        final Set<ConnectionParams> connectionParamSet = new HashSet<ConnectionParams>();
    }
    
    // Parses a trailing 4-digit hex ANT id from a BTLE device name, or -1 if none.
    private static int getAntId(ConnectionParams params) {
        if (params instanceof BTLEConnectionParams) {
            String name = params.getName();
            // Example: a name ending in " 1A2B" gives last = "1A2B", which matches and parses to
            // 6699. A name without spaces is tested whole, and an empty name gives "" and -1.
            String[] split = name.split(" ");
            String last = split[split.length - 1];
            // matches must cover the whole token, so only exactly four hex digits count; five
            // digits or a non-hex letter give -1.
            if (last.matches("[0-9a-fA-F]{4}$")) {
                return Integer.parseInt(last, 16);
            }
        }
        return -1;
    }   

    private final MustLock ML = new MustLock();

    private final String id;

    public ConnectionParamsSet(ConnectionParams connectionParams) {
        if (connectionParams == null) {
            throw new AssertionError();
        }
        // Each set built here gets a new random id, so two sets made from the same params compare
        // unequal.
        id = UUID.randomUUID().toString();
        ML.connectionParamSet.add(connectionParams);
    }
    
    public ConnectionParamsSet(String id, ConnectionParams connectionParams) {
        if (id == null) {
            throw new AssertionError();
        }
        if (connectionParams == null) {
            throw new AssertionError();
        }
        this.id = id;
        ML.connectionParamSet.add(connectionParams);
    }

    /**
     * One member that fails to deserialize aborts the whole set with JSONException, which
     * deserialize(String) turns into null.
     */
    private ConnectionParamsSet(JSONObject json) throws JSONException {
        id = json.getString("id");
        JSONArray connectionParams = json.getJSONArray("connectionParams");
        for (int ii = 0; ii < connectionParams.length(); ii++) {
            ConnectionParams connectionParam = ConnectionParams.deserialize(connectionParams
                    .getJSONObject(ii));
            if (connectionParam != null) {
                ML.connectionParamSet.add(connectionParam);
            } else {
                throw new JSONException("Invalid ConnectionParams");
            }
        }
    }

    public boolean contains(BluetoothDevice device) {
        synchronized (ML) {
            for (ConnectionParams connectionParams : ML.connectionParamSet) {
                if (connectionParams instanceof BTLEConnectionParams) {
                    BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
                    BluetoothDevice btleDevice = btleConnectionParams.getBluetoothDevice();
                    // Members are matched by address string rather than by BluetoothDevice
                    // equality, and non-BTLE members are skipped.
                    if (btleDevice.getAddress().equals(device.getAddress())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public boolean contains(ConnectionParams connectionParams) {
        synchronized (ML) {
            // Relies on the members' equals and hashCode, so a BTLE match needs the same network
            // type, sensor type and device; names are ignored.
            return ML.connectionParamSet.contains(connectionParams);
        }
    }

    public Array<ConnectionParams> copyConnectionParams() {
        synchronized (ML) {
            return new Array<ConnectionParams>(ML.connectionParamSet);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionParamsSet other = (ConnectionParamsSet) obj;
        // Identity is the id alone, so two sets with different members but the same id are equal.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    /**
     * @return the antId associated with this set.
     */
    public int getAntId() {
        synchronized (ML) {
            // Returns the first non-negative ANT id in HashSet iteration order, or -1 when no BTLE
            // member's name ends in one.
            for (ConnectionParams connectionParams : ML.connectionParamSet) {
                int antId = getAntId(connectionParams);
                if (antId >= 0) {
                    return antId;
                }
            }
        }
        return -1;
    }
    
    public Collection<CapabilityType> getCapabilities(Context context) {
        Set<CapabilityType> capabilities = new HashSet<CapabilityType>();
        synchronized (ML) {
            for (ConnectionParams connectionParams : ML.connectionParamSet) {
                // Each member's call reads its own CapabilityStore file while the lock is held.
                capabilities.addAll(connectionParams.getCapabilities(context));
            }
        }
        return capabilities;
    }
    
    public Set<ConnectionParams> getConnectionParams() {
        synchronized (ML) {
            // A new HashSet, so the caller can change it without touching the members held here.
            return new HashSet<ConnectionParams>(ML.connectionParamSet);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        synchronized (ML) {
            String name = null;

            for (ConnectionParams connectionParams : ML.connectionParamSet) {
                // The first member sets the name and any BTLE member overwrites it, so a BTLE name
                // wins. With several BTLE members, the last one in iteration order wins.
                if (name == null || connectionParams.getNetworkType().isBtle()) {
                    name = connectionParams.getName();
                }
            }
            return name;
        }
    }

    public ProductType getProductType() {
        synchronized (ML) {
            ProductType productType = null;

            for (ConnectionParams connectionParams : ML.connectionParamSet) {
                // Once a non-generic product type is found, it is kept. A null or generic type is
                // replaced by the next member's type, so a set holding one generic and one
                // specific member reports the specific one.
                if (productType == null || productType.isGeneric()) {
                    productType = connectionParams.getProductType();
                }
            }
            return productType;
        }
    }

    public int getRssi() {
        int rssi = Integer.MIN_VALUE;
        synchronized (ML) {
            for (ConnectionParams connectionParams : ML.connectionParamSet) {
                int testRssi = connectionParams.getRssi();
                // Unknown readings become MIN_VALUE so they never beat a real one. Example:
                // members at 0 and -70 give -70, and a set whose members are all unknown gives
                // RSSI_UNKNOWN.
                testRssi = (testRssi == ConnectionParams.RSSI_UNKNOWN) ? Integer.MIN_VALUE
                        : testRssi;
                rssi = Math.max(testRssi, rssi);
            }
        }
        return (rssi == Integer.MIN_VALUE) ? ConnectionParams.RSSI_UNKNOWN : rssi;
    }
    
    public SensorType getSensorType() {
        synchronized (ML) {
            SensorType sensorType = null;
    
            for (ConnectionParams connectionParams : ML.connectionParamSet) {
                // Same preference as getName: the first member seeds the value and BTLE members
                // override it.
                if (sensorType == null || connectionParams.getNetworkType().isBtle()) {
                    sensorType = connectionParams.getSensorType();
                }
            }
            return sensorType;
        }
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses the id only, matching equals, so merging members doesn't change a set's
        // hash.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
    
    /**
     * Merge.
     * 
     * @return true if merged, false otherwise
     */
    public boolean merge(ConnectionParams connectionParams) {
        synchronized (ML) {
            for (ConnectionParams cp : ML.connectionParamSet) {
                // An equal member (same types and, for BTLE, the same device) counts as merged
                // without adding anything.
                if (connectionParams.equals(cp)) { // Already have this!
                    return true;
                } else {
                    // Example: an existing "Sensor 1A2B" and a new "Other 1A2B" both give 6699, so
                    // the new params join. If either name lacks the hex suffix, its id is -1 and
                    // no merge happens.
                    int add = getAntId(connectionParams);
                    int have = getAntId(cp);
                    if (add >= 0 && have >= 0 && add == have) {
                        // The set is changed during iteration, but the return that follows means
                        // the iterator is never advanced after the change.
                        ML.connectionParamSet.add(connectionParams);
                        return true;
                    }
                }
            }
        }
        // False means no member is equal and no member shares an ANT id, so nothing was added.
        return false;
    }

    /**
     * @return a JSON representation of this ComboConnectionParams
     */
    public String serialize() {
        try {
            String json = toJson().toString();
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null when JSON building fails, after printing the stack trace.
        return null;
    }
    
    @Override
    public String toString() {
        synchronized (ML) {
            StringBuilder sb = new StringBuilder();
            for (ConnectionParams cp : ML.connectionParamSet) {
                sb.append(cp).append(" ");
            }
            return "ComboConnectionParams [" + id + " " + sb.toString().trim() + "]";
        }
    }

    /**
     * @return a JSON representation of this ComboConnectionParams
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Layout is {"id": ..., "connectionParams": [member JSON, ...]}, which the private JSON
        // constructor reads back.
        json.put("id", id);
        JSONArray connectionParams = new JSONArray();
        synchronized (ML) {
            for (ConnectionParams connectionParam : ML.connectionParamSet) {
                // toJson is protected in ConnectionParams, and this class can call it because both
                // share a package.
                connectionParams.put(connectionParam.toJson());
            }
        }
        json.put("connectionParams", connectionParams);
        return json;
    }

    public static ConnectionParamsSet deserialize(String json) {
        L.i("deserialize", json);
        try {
            JSONObject obj = new JSONObject(json);
            return new ConnectionParamsSet(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
}
