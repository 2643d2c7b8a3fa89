/*
 * Describes the device's own accelerometer as an internal connection. create builds one with the
 * normal sensor delay only when the platform's SensorManager reports a default accelerometer, and
 * returns null otherwise. The id is a fixed string, so every instance shares one CapabilityStore
 * file. The expected capabilities are a fixed one-entry list. ConnectionParams.deserialize reaches
 * the JSON constructor when the network type is INTERNAL and the sensor type is ACCEL. toJson adds
 * nothing beyond what the parent classes write, including the sample period.
 */
package com.prinonor.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.prinonor.connector.HardwareConnectorTypes.SensorType;
import com.prinonor.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accelerometer.
 */
public class AccelConnectionParams extends InternalConnectionParams {

    /**
     * Returned by getExpectedCapabilities. ConnectionParams.getCapabilities copies it into a new
     * set before returning, so callers of that method never hold this list.
     */
    private final static Collection<CapabilityType> CAPS = Arrays.asList(CapabilityType.Accelerometer);

    public AccelConnectionParams(int samplePeriod) {
        // The name is fixed, so the base constructor parses the product type from this same string
        // for every instance.
        super(SensorType.ACCEL, "ACCELEROMETER", samplePeriod);
    }
    
    protected AccelConnectionParams(JSONObject params) throws JSONException {
        super(params);
    }

    @Override
    public ProductType getProductType() {
        // This is a fixed value that doesn't depend on the name-derived product type the base
        // class parses.
        return ProductType.INTERNAL_ACCELEROMETER;
    }
    
    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        return json;
    }

    /**
     * @return null if does not have the accelerometer
     */
    public static AccelConnectionParams create(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // Created only when the platform reports a default accelerometer. The sample period of
            // SENSOR_DELAY_NORMAL is stored as given by InternalConnectionParams.
            return new AccelConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            return null;
        }
    }
    
    @Override
    public String toString() {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    public String getId() {
        // Every accelerometer params object has the same id, so they all read and write the same
        // stored-capability preferences.
        return "INTERNAL_ACCELEROMETER"; // This internal accel
    }

}
