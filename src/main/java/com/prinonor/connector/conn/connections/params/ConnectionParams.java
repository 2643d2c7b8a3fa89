/*
 * Abstract base for the parameters that identify one sensor connection: network type, sensor type
 * and device name, plus a mutable RSSI reading with its update time. Subclasses supply the id,
 * product type and expected capabilities. getCapabilities unions the expected capabilities with
 * those CapabilityStore has saved under the id. serialize turns toJson output into a string. The
 * static deserialize reads the network type, and for INTERNAL also the sensor type, to choose
 * which subclass's JSON constructor to run. The name, the name-derived product type and the RSSI
 * live in a private holder guarded by its monitor; the two type fields are final and read without
 * locking.
 */
package com.prinonor.connector.conn.connections.params;

import android.content.Context;

import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorTypes.NetworkType;
import com.prinonor.connector.HardwareConnectorTypes.SensorType;
import com.prinonor.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base connection parameters used
 * 
 */
public abstract class  ConnectionParams {

    /**
     * Zero stands for "no reading". ConnectionParamsSet.getRssi treats it as missing when it picks
     * the strongest value.
     */
    public static final int RSSI_UNKNOWN = 0;
    
    private static final Logger L = new Logger("ConnectionParams");

    /**
     * After construction, these fields are read and written only while holding the ML monitor.
     */
    private static class MustLock {
        String name; // Device name, e.g. "Stages Power"
        int rssi = RSSI_UNKNOWN;
        /**
         * Set at construction, so getRssiTime returns the creation time until setRssi is first
         * called.
         */
        TimeInstant rssiTime = TimeInstant.now();
        ProductType productTypeFromName; // parsed from name when constructed
    }
    
    /**
     * This holder is final and private, so its monitor is the lock for the mutable state and can't
     * be taken by outside code.
     */
    private final MustLock ML = new MustLock();

    private final static String KEY_NETWORK_TYPE = "networkType";
    private final static String KEY_SENSOR_TYPE = "sensorType";
    private final static String KEY_DEVICE_NAME = "deviceName";

    private final NetworkType mNetworkType;

    protected final SensorType mSensorType;

    protected ConnectionParams(NetworkType networkType, SensorType sensorType, String name) {
        if (networkType == null) {
            throw new AssertionError("NetworkType cannot be null");
        }
        if (sensorType == null) {
            throw new AssertionError("SensorType cannot be null");
        }
        mNetworkType = networkType;
        mSensorType = sensorType;
        
        // A null name is stored as the empty string with no parsed product type, so getName never
        // returns null for params built by this constructor.
        if (name != null) {
            ML.name = name;
            ML.productTypeFromName = ProductType.fromName(ML.name);
        } else {
            ML.name = "";
            ML.productTypeFromName = null;
        }
    }

    protected ConnectionParams(JSONObject params) throws JSONException {
        // Enum.valueOf throws IllegalArgumentException for an unknown constant name. The static
        // deserialize catches that along with JSONException and returns null.
        mNetworkType = Enum.valueOf(NetworkType.class, params.getString(KEY_NETWORK_TYPE));
        mSensorType = Enum.valueOf(SensorType.class, params.getString(KEY_SENSOR_TYPE));
        ML.name = params.getString(KEY_DEVICE_NAME);
        // The product type is not saved in JSON; it is parsed again from the stored name, the same
        // way the other constructor does it.
        ML.productTypeFromName = ProductType.fromName(ML.name);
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
        // Only the two type fields are compared; name, RSSI and id are ignored, so subclasses must
        // add their own identity fields, as BTLEConnectionParams does with the device.
        ConnectionParams other = (ConnectionParams) obj;
        if (mNetworkType != other.mNetworkType) {
            return false;
        }
        if (mSensorType != other.mSensorType) {
            return false;
        }
        return true;
    }

    /**
     * @return Collection of Capability's associated with this sensor
     */
    public Collection<CapabilityType> getCapabilities(Context context) {
        // A new set is built on each call, so expected and stored capabilities are deduplicated
        // and the caller owns the result.
        Set<CapabilityType> capabilities = new HashSet<CapabilityType>();
        // Expected capabilities.
        capabilities.addAll(getExpectedCapabilities());
        // Stored capabilities.
        CapabilityStore.populate(context, this, capabilities);
        return capabilities;
    }
    
    /**
     * @return capabilities that are expected for this format
     */
    protected abstract Collection<CapabilityType> getExpectedCapabilities();
    
    /**
     * @return an uninterpreted Id used for comparing.
     */
    public abstract String getId();
    
    /**
     * @return the device name (ex: Stages Power)
     */
    public final String getName() {
        synchronized (ML) {
            return ML.name;
        }
    }
    
    /**
     * @return the ProductType based on name of the device (ex: Stages Power)
     */
    protected final ProductType getProductTypeFromName() {
        synchronized (ML) {
            return ML.productTypeFromName;
        }
    }

    /**
     * @return the ProductType
     */
    public abstract ProductType getProductType();

    /**
     * @return the network type
     */
    public final NetworkType getNetworkType() {
        return mNetworkType;
    }
    
    /**
     * Returns the RSSI in dBm.<br>
     * 
     * @return the RSSI in dBm or {@link #RSSI_UNKNOWN} if not known.
     */
    public final int getRssi() {
        synchronized (ML) {
            return ML.rssi;
        }
    }
    
    /**
     * Returns the time the RSSI was updated.<br>
     */
    public final TimeInstant getRssiTime() {
        synchronized (ML) {
            return ML.rssiTime;
        }
    }

    /**
     * @return the sensor type
     */
    public final SensorType getSensorType() {
        return mSensorType;
    }
    
    /**
     * @return true if this device has the Capability
     */
    public final boolean hasCapability(Context context, CapabilityType capabilityType) {
        Collection<CapabilityType> capabilities = getCapabilities(context);
        // Rebuilds the whole set on each call, including a SharedPreferences read.
        return capabilities.contains(capabilityType);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mNetworkType == null) ? 0 : mNetworkType.hashCode());
        result = prime * result
                + ((mSensorType == null) ? 0 : mSensorType.hashCode());
        return result;
    }

    /**
     * @return a serialized ConnectionParams
     */
    public final String serialize() {
        try {
            // Each subclass's toJson calls super and then adds its own keys, so the string holds
            // the base keys plus fields such as the BTLE address or the sample period.
            String string = toJson().toString();
            L.i("serialize", string);
            return string;
            
        } catch (JSONException e) {
            L.es("serialize", e.getMessage());
            // A JSON failure yields null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }

    /**
     * @return a de-serialized ConnectionParams
     */
    public final static ConnectionParams deserialize(String string) {
        try {
            return deserialize(new JSONObject(string));
        } catch (JSONException e) {
            L.es("deserialize", e.getMessage());
            return null;
        }
    }
    
    /**
     * ConnectionParamsSet also calls this package-private overload for each array element. Parse
     * and lookup failures come back as null. The AssertionErrors thrown for unhandled types are
     * Errors, not Exceptions, so they pass through the catch to the caller.
     */
    final static ConnectionParams deserialize(JSONObject params) {
        try {
            NetworkType networkType = Enum.valueOf(NetworkType.class, 
                    params.getString(KEY_NETWORK_TYPE));
            
            // Example: {"networkType":"INTERNAL","sensorType":"ACCEL",...} takes the INTERNAL
            // branch, then the ACCEL case, and builds an AccelConnectionParams.
            switch (networkType) {
            case BTLE:
                return new BTLEConnectionParams(params);
            case INTERNAL:
                SensorType sensorType = Enum.valueOf(SensorType.class, 
                        params.getString(KEY_SENSOR_TYPE));
                switch (sensorType) {
                case ACCEL:
                    return new AccelConnectionParams(params);
                default:
                    throw new AssertionError();
                }
            case SIM:
                return new SIMConnectionParams(params);
            default:
                throw new AssertionError(networkType.name());
            }
            
        } catch (Exception e) {
            L.es("deserialize", e.getMessage());
            return null;
        }
    }
    
    /**
     * Creates a JSON representation of ConnectionParams that can be saved and reloaded at a later
     * time via {@link #deserialize(String)}.<br>
     * 
     * @return a JSON representation of ConnectionParams.
     * @throws JSONException
     */
    protected JSONObject toJson() throws JSONException {
        // These key names must match the ones read by the JSON constructor and by deserialize.
        JSONObject json = new JSONObject();
        json.put(KEY_NETWORK_TYPE, getNetworkType().name());
        json.put(KEY_SENSOR_TYPE, getSensorType().name());
        json.put(KEY_DEVICE_NAME, getName());
        return json;
    }

    @Override
    public String toString() {
        // Subclass toString output and ConnectionParamsSet.toString include this text.
        return "\"" + getName() + "\" " + mSensorType;
    }

    /**
     * Set the rssi.
     * 
     * @param rssi_dBm rssi in dBm.
     */
    public final void setRssi(int rssi_dBm) {
        L.v("setRssi", rssi_dBm);
        synchronized (ML) {
            ML.rssi = rssi_dBm;
            // The timestamp is taken under the same lock as the value, so getRssiTime reports when
            // the current value was stored.
            ML.rssiTime = TimeInstant.now();
        }
    }
}
