/*
 * Connection parameters for a Bluetooth Low Energy sensor, keyed by the remote device's hardware
 * address. The address serves as the id, so it names the CapabilityStore file, and it is the only
 * device field written to JSON. On reload, the JSON constructor asks the default BluetoothAdapter
 * for the device at that address. getProductType prefers the type parsed from the advertised name
 * in the base class and falls back to mapping the sensor type. Expected capabilities come from
 * BTLEProductCapabilityLookup for that product type. equals and hashCode add the device to the
 * base comparison of network and sensor type, and ignore the name.
 */
package com.prinonor.connector.conn.connections.params;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorTypes.NetworkType;
import com.prinonor.connector.HardwareConnectorTypes.SensorType;
import com.prinonor.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BTLE ConnectionParams.
 */
public class BTLEConnectionParams extends ConnectionParams {

    private static final Logger L = new Logger("BTLEConnectionParams");

    private final static String KEY_BLUETOOTHDEVICE = "bluetoothDevice";

    private final BluetoothDevice mBluetoothDevice;

    /**
     * Creates a new BTLEConnectionParams named after the {@link BluetoothDevice}.
     */
    public BTLEConnectionParams(BluetoothDevice bluetoothDevice, SensorType sensorType) {
        // getName is called on the device before the other constructor's null check runs, so a
        // null device fails here with a NullPointerException rather than the AssertionError.
        this(bluetoothDevice.getName(), bluetoothDevice, sensorType);
    }

    /**
     * Creates a new BTLEConnectionParams with the given device name.
     */
    public BTLEConnectionParams(String deviceName, BluetoothDevice bluetoothDevice,
            SensorType sensorType) {
        super(NetworkType.BTLE, sensorType, deviceName);
        // The device must be non-null because getId, toJson and ConnectionParamsSet.contains call
        // getAddress on it without checks.
        if (bluetoothDevice == null) {
            throw new AssertionError("BluetoothDevice cannot be null");
        }
        mBluetoothDevice = bluetoothDevice;
    }
    
    protected BTLEConnectionParams(JSONObject params) throws JSONException {
        super(params);
        String address = params.getString(KEY_BLUETOOTHDEVICE);
        // getDefaultAdapter returns null where there is no Bluetooth hardware, and getRemoteDevice
        // throws IllegalArgumentException for a malformed address. ConnectionParams.deserialize
        // catches such exceptions and returns null.
        mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (mBluetoothDevice == null) {
            throw new AssertionError("BluetoothDevice cannot be null");
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // This check runs only after super.equals, which has already returned false for null and
        // for a different class, so obj is non-null here.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BTLEConnectionParams other = (BTLEConnectionParams) obj;
        if (mBluetoothDevice == null) {
            if (other.mBluetoothDevice != null) {
                return false;
            }
        } else if (!mBluetoothDevice.equals(other.mBluetoothDevice)) {
            return false;
        }
        return true;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    protected Collection<CapabilityType> getExpectedCapabilities() {
        // The result depends on getProductType, so a recognised device name changes the expected
        // set. The lookup throws AssertionError for a product type it has no case for.
        return BTLEProductCapabilityLookup.getCapabilities(getProductType());
    }

    @Override
    public String getId() {
        // The address is the id, so two params for the same device share stored capabilities even
        // when their names differ.
        return mBluetoothDevice.getAddress();
    }

    @Override
    public ProductType getProductType() {
        // Try to look up ProductType based on device name (ex: "Stages Power").

        ProductType fromName = getProductTypeFromName();
        // A null result means the base class could not match the name, including when the name was
        // null and stored as empty.
        if (fromName != null) {
            return fromName;
        }
        
        // Since couldn't look up ProductType based on device name (ex: "Stages Power"), we'll try 
        // using SensorType. 

        return ProductType.fromSensorType(mSensorType);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the device's hash into the base hash of network and sensor type, matching the
        // fields that equals compares.
        result = prime * result
                + ((mBluetoothDevice == null) ? 0 : mBluetoothDevice.hashCode());
        return result;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Only the address is saved; the JSON constructor rebuilds the BluetoothDevice from it.
        json.put(KEY_BLUETOOTHDEVICE, mBluetoothDevice.getAddress());
        return json;
    }
    
    @Override
    public String toString() {
        String address;
        try {
            // A failure from getAddress is caught, so toString still returns text, with "ERR" in
            // place of the address.
            address = mBluetoothDevice.getAddress();
        } catch(Exception e) {
            e.printStackTrace();
            address = "ERR";
        }
        return "BTLEConnectionParams [" + super.toString() + " " + address + "]";
    }
}
