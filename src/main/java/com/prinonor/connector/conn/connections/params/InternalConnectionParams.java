/*
 * Base for sensors on the device itself. It fixes the network type to INTERNAL and adds an integer
 * sample period, saved in JSON under "samplePeriod" beside the base fields. The period is stored
 * as passed with no range check, and setSamplePeriod changes it without locking.
 */
package com.prinonor.connector.conn.connections.params;

import com.prinonor.connector.HardwareConnectorTypes.NetworkType;
import com.prinonor.connector.HardwareConnectorTypes.SensorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection params for sensors that are local to the device.
 */

public abstract class InternalConnectionParams extends ConnectionParams {

    private int samplePeriod;

    /**
     * Package-private, so subclasses outside this package can only use the JSON constructor.
     */
    InternalConnectionParams(SensorType sensorType, String name, int samplePeriod) {
        super(NetworkType.INTERNAL, sensorType, name);
        this.samplePeriod = samplePeriod;
    }

    protected InternalConnectionParams(JSONObject params) throws JSONException {
        super(params);
        // getInt throws JSONException when the key is missing, so JSON without a period fails to
        // deserialize.
        samplePeriod = params.getInt("samplePeriod");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Written after super.toJson so the saved object carries the base keys too, as the JSON
        // constructor expects.
        json.put("samplePeriod", samplePeriod);
        return json;
    }

    /**
     * @return the frequency of sampling
     */
    public int getSamplePeriod() {
        return samplePeriod;
    }

    /**
     *
     * @param samplePeriod the frequency of sampling
     */
    public void setSamplePeriod(int samplePeriod) {
        this.samplePeriod = samplePeriod;
    }

}
