/*
 * Describes a connection to a built-in temperature sensor and remembers which Android sensor type
 * to read. The two factories check that the sensor exists before building params. The id embeds
 * the sensor type, so the plain and ambient kinds stay distinct. The type round-trips through JSON
 * under the tempSensorType key.
 */
package com.prinonor.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class TempConnectionParams extends InternalConnectionParams {

	private final int tempSensorType;

	protected TempConnectionParams(JSONObject j) throws JSONException {
		super(j);
		// This key must match the one written in toJson, or reading fails with a JSONException.
		tempSensorType = j.getInt("tempSensorType");
	}

	public TempConnectionParams(int androidSensorType, int samplePeriod) {
		super(HardwareConnectorTypes.SensorType.TEMP, "TEMPERATURE SENSOR", samplePeriod);
		this.tempSensorType = androidSensorType;
	}

	@Override
	public String getId() {
		// For example, the plain temperature sensor gives "INTERNAL_TEMPERATURE_7" and the ambient
		// one gives "INTERNAL_TEMPERATURE_13".
		return "INTERNAL_TEMPERATURE_"+tempSensorType;
	}

	@Override
	public ProductType getProductType() {
		return ProductType.INTERNAL_TEMPERATURE;
	}

	public int getTempSensorType() {
		return tempSensorType;
	}

	@Override
	public String toString() {
		return "TempConnectionParams [" + super.toString() + "]";
	}

	/**
	 * A fixed-size, one-element list shared by every instance.
	 */
	private static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(Capability.CapabilityType.TemperatureCapability);
	
	@Override
	protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
		return CAPS;
	}

	@Override
	protected JSONObject toJson() throws JSONException {
	
		JSONObject o = super.toJson();
		
		o.put("tempSensorType", tempSensorType);
		return o;
	}

	/**
	 * Returns null when there is no sensor service or no such sensor, so callers must check. Both
	 * factories use a fixed sample period of SENSOR_DELAY_NORMAL.
	 */
	public static TempConnectionParams create(Context context) {
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		
		if(sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE) != null) {
			return new TempConnectionParams(Sensor.TYPE_TEMPERATURE /*7*/, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			return null;
		}
	}

	/**
	 * Same as create, but checks for the ambient temperature sensor type, so a device may yield
	 * either params, both or neither.
	 */
	public static TempConnectionParams createAmbient(Context context) {
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		
		if(sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
			return new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE /*13*/, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			return null;
		}
	}
}
