/*
 * Checks how ProductType is chosen: fromName matches advertised names, fromCode maps a numeric
 * code, and BTLEConnectionParams falls back to its sensor type when the name matches nothing.
 */
package com.prinonor.connector.conn.connections.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.prinonor.connector.HardwareConnectorTypes.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Product types from advertised names, with the sensor type as the fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductTypeTest {

    @Test
    public void fromNameThenSensorType() {
        // Matching holds across case and separators for these two: a spaced capitalised name and a
        // lower-case underscored one both give STAGES_POWER.
        assertEquals(ProductType.STAGES_POWER, ProductType.fromName("Stages Power 10001"));
        assertEquals(ProductType.STAGES_POWER, ProductType.fromName("stages_power_meter"));
        assertEquals(ProductType.STAGES_DFU, ProductType.fromName("DfuTarg"));
        assertEquals(ProductType.WAHOO_TICKR_X, ProductType.fromName("TICKR X 1A2B"));
        // A name matching no pattern, and a null name, both give null rather than a default.
        assertNull(ProductType.fromName("PowerMeter 7"));
        assertNull(ProductType.fromName(null));
        assertEquals(ProductType.WAHOO_KICKR_SNAP, ProductType.fromCode(46));

        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:5A:6E:00:00:09");
        // A matching name decides the type before the sensor type is looked at.
        assertEquals(ProductType.STAGES_POWER,
                new BTLEConnectionParams("Stages Power 10009", device, SensorType.BIKE_POWER).getProductType());
        // With no matching name, BIKE_POWER falls back to GENERIC_BIKE_POWER.
        assertEquals(ProductType.GENERIC_BIKE_POWER,
                new BTLEConnectionParams("PowerMeter 7", device, SensorType.BIKE_POWER).getProductType());
        // the Stages or DFU service under a name of no pattern
        assertEquals(ProductType.STAGES_POWER,
                new BTLEConnectionParams("PM 7", device, SensorType.STAGES).getProductType());
        // For BIKE_CADENCE there is no fallback, and getProductType is expected to end in an
        // AssertionError.
        try {
            new BTLEConnectionParams("Cadence 7", device, SensorType.BIKE_CADENCE).getProductType();
            fail("a cadence sensor's product type must come from its name");
        } catch (AssertionError expected) {
        }
    }
}
