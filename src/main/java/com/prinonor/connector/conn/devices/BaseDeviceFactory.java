/*
 * Builds the device implementation that matches a connection's network type, casting the params to
 * the subclass that device expects.
 */
package com.prinonor.connector.conn.devices;

import android.content.Context;

import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.connections.params.AccelConnectionParams;
import com.prinonor.connector.conn.connections.params.BTLEConnectionParams;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.SIMConnectionParams;
import com.prinonor.connector.conn.devices.btle.BTLEDevice;
import com.prinonor.connector.conn.devices.internal.AccelDevice;
import com.prinonor.connector.conn.devices.internal.SIMDevice;

public abstract class BaseDeviceFactory {

	public static BaseDevice create(Context context, ConnectionParams connectionParams, BaseDevice.Observer callback) {
		// A null params argument fails here with a NullPointerException.
		HardwareConnectorTypes.NetworkType n = connectionParams.getNetworkType();
		
		switch (n) {
			case INTERNAL:
				// Only the accelerometer is supported on the internal network. Any other internal
				// sensor type, temperature included, throws AssertionError.
				switch (connectionParams.getSensorType()) {
					case ACCEL:
						AccelConnectionParams a = (AccelConnectionParams) connectionParams;
						return new AccelDevice(context,a,callback);
					default:
						throw new AssertionError();
				}
				
			case SIM:
			{
				// The cast throws ClassCastException if SIM-network params are not
				// SIMConnectionParams. The BTLE branch casts the same way.
				SIMConnectionParams s = (SIMConnectionParams)connectionParams;	
				return new SIMDevice(context,s,callback);
			}
			case BTLE:
			{
				BTLEConnectionParams b = (BTLEConnectionParams)connectionParams;
				return new BTLEDevice(context, b, callback);
			}
			default: throw new AssertionError();
		}
	}
	
}
