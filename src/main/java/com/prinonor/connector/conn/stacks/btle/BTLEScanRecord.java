/*
 * Turns a Bluetooth LE advertisement into a sensor type. The raw record is walked as a run of
 * length-type-data entries, and a 16-bit code is collected from each 16-bit or 128-bit service
 * UUID list; alternatively codes are cut out of already parsed UUIDs. Either set of codes goes
 * through one fixed priority list of known services, and the first match picks the sensor type,
 * with null when nothing matches.
 */
package com.prinonor.connector.conn.stacks.btle;

import android.os.ParcelUuid;

import com.prinonor.common.codecs.Decode;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.conn.devices.btle.BTLEService;
import com.prinonor.connector.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

class BTLEScanRecord
{
private static final Logger L = new Logger(BTLEScanRecord.class.getSimpleName());

/**
 * Returns an empty set for an empty record; a zero or negative length byte, or an entry that would
 * run past the end, stops the walk and keeps the codes found so far.
 */
public static Collection<Integer> getServiceUuidCodesFromScanRecord(byte[] scanRecord)
{
L.v("getServiceUuidCodesFromScanRecord", Arrays.toString(scanRecord));
		
Collection<Integer> result = new HashSet<Integer>();

			int i = 0;
			while (i < scanRecord.length)
			{
				// Each entry starts with one length byte that counts the type byte plus the data,
				// so for len 3 the entry spans i..i+3 and the next one starts at i+4.
				int len = scanRecord[i];
				if (len <= 0 || i + len >= scanRecord.length)
				{
					break;
				}
				int type = scanRecord[i + 1];
				switch (type)
				{
				case AdvertisingDataType.COMPLETE_UUIDS_16:
				case AdvertisingDataType.INCOMPLETE_UUIDS_16:

					// A len of at least 3 keeps index i+3 inside the record, since the check above
					// already ensures i+len is below the length; the code of the first UUID in the
					// list is taken.
					if (len < 3)
					{
						break;
					}
					int uuid = Decode.uint16(scanRecord[i + 2], scanRecord[i + 3]);
					result.add(uuid);
					break;

				case AdvertisingDataType.COMPLETE_UUIDS_128:
				case AdvertisingDataType.INCOMPLETE_UUIDS_128:

					// A len of at least 15 keeps index i+15 inside the record.
					if (len < 15)
					{
						break;
					}
					// the 16-bit code of a 128-bit UUID is read from bytes 14..15 of the entry
					uuid = Decode.uint16(scanRecord[i + 14], scanRecord[i + 15]);
					result.add(uuid);
					break;

				default:
					break;
				}
				i += 1 + len;
			}

		return result;
	}
	
	public static HardwareConnectorTypes.SensorType getSensorTypeFromScanRecord(byte[] scanRecord)
	{
		Collection<Integer> serviceUuidCodes = getServiceUuidCodesFromScanRecord(scanRecord);
		return getSensorTypeFromServiceUuidCodes(serviceUuidCodes);
	}
	
	// the code is taken from characters 4..8 of the UUID string
	private static int getUuidCode(UUID uuid)
	{
		// UUID.toString gives the 36-character hyphenated form, so characters 4..7 are the fifth
		// to eighth hex digits; a UUID string beginning 0000abcd yields 0xabcd.
		String uuidStr = uuid.toString();
		uuidStr = uuidStr.substring(4, 8);
		return Integer.parseInt(uuidStr, 16);
	}
	
	public static HardwareConnectorTypes.SensorType getSensorTypeFromServiceUuids(Collection<ParcelUuid> serviceUuids)
	{
		List<Integer>  serviceUuidCodes = new ArrayList<Integer>();
		for(ParcelUuid uuid : serviceUuids)
		{
			int uuidCode = getUuidCode(uuid.getUuid());
			serviceUuidCodes.add(uuidCode);
		}
		
		return getSensorTypeFromServiceUuidCodes(serviceUuidCodes);
	}
	
	/**
	 * Order decides the result when several services are advertised: a record listing both the
	 * heart-rate and the power-meter codes yields HEARTRATE. The BOLT match returns null when that
	 * feature is off instead of falling through to the later services.
	 */
	private static HardwareConnectorTypes.SensorType getSensorTypeFromServiceUuidCodes(Collection<Integer> serviceUuidCodes)
	{
		if (serviceUuidCodes.contains(BTLEService.Type.HEARTRATE.getCode()))
			return HardwareConnectorTypes.SensorType.HEARTRATE;
		else if (serviceUuidCodes.contains(BTLEService.Type.CYC_SPEED_CADENCE.getCode()))
			return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
		else if (serviceUuidCodes.contains(BTLEService.Type.CYC_POWER_METER.getCode()))
			return HardwareConnectorTypes.SensorType.BIKE_POWER;
		else if (serviceUuidCodes.contains(BTLEService.Type.DISPLAY.getCode()))
			return HardwareConnectorTypes.SensorType.DISPLAY;
		else if (serviceUuidCodes.contains(BTLEService.Type.RUN_SPEED_CADENCE.getCode()))
			return HardwareConnectorTypes.SensorType.FOOTPOD;
		else if (serviceUuidCodes.contains(BTLEService.Type.BOLT.getCode()))
		{
			if(Features.isEnabled(Features.Type.DEVICE_BOLT))
				return HardwareConnectorTypes.SensorType.BOLT;
			else
				return null;
		}
		else if (serviceUuidCodes.contains(BTLEService.Type.GYMCONNECT.getCode()))
			return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
		else if (serviceUuidCodes.contains(BTLEService.Type.STAGES.getCode()))
			return HardwareConnectorTypes.SensorType.STAGES;
		else if (serviceUuidCodes.contains(BTLEService.Type.NORDIC_DFU.getCode()))
			return HardwareConnectorTypes.SensorType.STAGES;   // DFU is treated as Stages
		
		return null;
	}
	
	/**
	 * Advertising data type values.
	 * */
	private static class AdvertisingDataType
	{
		static final int FLAGS = 0x01;
		static final int COMPLETE_UUIDS_16 = 0x03;
		static final int INCOMPLETE_UUIDS_16 = 0x02;
		static final int COMPLETE_UUIDS_32 = 0x05;
		static final int INCOMPLETE_UUIDS_32 = 0x04;
		static final int COMPLETE_UUIDS_128 = 0x07;
		static final int INCOMPLETE_UUIDS_128 = 0x06;
		static final int SHORT_LOCAL_NAME = 0x08;
		static final int COMPLETE_LOCAL_NAME = 0x09;
	}
	
	
}
