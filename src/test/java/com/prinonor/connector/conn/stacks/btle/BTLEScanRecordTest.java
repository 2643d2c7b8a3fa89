package com.prinonor.connector.conn.stacks.btle;

import static com.prinonor.common.codecs.Bytes.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import com.prinonor.connector.HardwareConnectorTypes.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Advertisements as the scanners read them: service codes from the raw entries and the sensor
 * type they stand for.
 */
@RunWith(RobolectricTestRunner.class)
public class BTLEScanRecordTest {

    @Test
    public void serviceCodesFromRawEntries() {
        // flags, 16-bit list with the cycling power service, 128-bit vendor firmware service
        // (A026EE01-0A7D-4AB3-97FA-F1500F9FEB8B, least significant byte first), local name "S"
        final byte[] record = bytes(0x02, 0x01, 0x06,
                0x03, 0x03, 0x18, 0x18,
                0x11, 0x07, 0x8B, 0xEB, 0x9F, 0x0F, 0x50, 0xF1, 0xFA, 0x97, 0xB3, 0x4A, 0x7D, 0x0A, 0x01, 0xEE, 0x26, 0xA0,
                0x02, 0x09, 'S');
        assertEquals(new HashSet<>(Arrays.asList(0x1818, 0xEE01)), BTLEScanRecord.getServiceUuidCodesFromScanRecord(record));
        assertEquals(SensorType.BIKE_POWER, BTLEScanRecord.getSensorTypeFromScanRecord(record));

        // an entry running past the end, or a length byte of 0x80 or more, ends the walk
        assertEquals(Collections.singleton(0x180D), BTLEScanRecord.getServiceUuidCodesFromScanRecord(
                bytes(0x03, 0x03, 0x0D, 0x18, 0x05, 0x03, 0x18, 0x18)));
        assertEquals(Collections.emptySet(), BTLEScanRecord.getServiceUuidCodesFromScanRecord(bytes(0x83, 0x03, 0x18, 0x18)));
        assertNull(BTLEScanRecord.getSensorTypeFromScanRecord(bytes(0x02, 0x01, 0x06)));
    }

    @Test
    public void sensorTypeFromServiceUuids() {
        final ParcelUuid power = ParcelUuid.fromString("00001818-0000-1000-8000-00805f9b34fb");
        final ParcelUuid heartRate = ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        final ParcelUuid dfu = ParcelUuid.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
        assertEquals(SensorType.BIKE_POWER, BTLEScanRecord.getSensorTypeFromServiceUuids(Arrays.asList(dfu, power)));
        // heart rate is looked for first
        assertEquals(SensorType.HEARTRATE, BTLEScanRecord.getSensorTypeFromServiceUuids(Arrays.asList(power, heartRate)));
        // a meter in DFU mode shows only the DFU service
        assertEquals(SensorType.STAGES, BTLEScanRecord.getSensorTypeFromServiceUuids(Collections.singletonList(dfu)));
        assertNull(BTLEScanRecord.getSensorTypeFromServiceUuids(Collections.singletonList(
                ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"))));
    }
}
