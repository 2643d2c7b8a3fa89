/*
 * Walks a caller's whole path over Bluetooth LE: a BTLE discovery hears two PowerMeter instances,
 * one started before the scan and one during it, then the connector connects to the first and the
 * test reads it through its capabilities. Time moves only through PowerMeter.idleFor and
 * PowerMeter.idle, so each wait sets how far the connection and the meter get before the next
 * assertion. Capability objects are fetched once and read again after the meter's values change,
 * which checks that they follow the live connection.
 */
package com.prinonor.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.prinonor.common.datatypes.Distance;
import com.prinonor.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.prinonor.connector.HardwareConnectorEnums.SensorConnectionState;
import com.prinonor.connector.HardwareConnectorTypes.NetworkType;
import com.prinonor.connector.capabilities.Battery;
import com.prinonor.connector.capabilities.BikePower;
import com.prinonor.connector.capabilities.Capability.CapabilityType;
import com.prinonor.connector.capabilities.CrankLength;
import com.prinonor.connector.capabilities.CrankRevs;
import com.prinonor.connector.capabilities.DeviceInfo;
import com.prinonor.connector.capabilities.FirmwareVersion;
import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Phone;
import standin.PowerMeter;

/**
 * Job 13, Bluetooth LE: a caller of HardwareConnector finds the stand-in meters, connects to one
 * and reads it through the capabilities.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareConnectorBtleTest {

    @Test
    public void discoverConnectAndWatchAMeter() {
        final Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(true);
        // start returns a list of meters; the first is the one powered before discovery begins.
        final PowerMeter left = PowerMeter.start(1).get(0);

        // Both connector callbacks are left empty; only the discovery and connection paths are
        // checked.
        final HardwareConnector connector = new HardwareConnector(app, new HardwareConnector.Listener() {
            @Override
            public void onHardwareConnectorStateChanged(NetworkType type, HardwareConnectorState state) {
            }

            @Override
            public void onFirmwareUpdateRequired(SensorConnection c, String current, String recommended) {
            }
        });
        // Keyed by advertised name, so a device reported more than once stays one entry and
        // lookups by a meter's name work.
        final Map<String, ConnectionParams> found = new LinkedHashMap<>();
        connector.startDiscovery(new DiscoveryListener() {
            @Override
            public void onDeviceDiscovered(ConnectionParams params) {
                found.put(params.getName(), params);
            }

            @Override
            public void onDiscoveredDeviceLost(ConnectionParams params) {
            }

            @Override
            public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) {
            }
        }, NetworkType.BTLE);
        final PowerMeter right = PowerMeter.start(1).get(0); // switched on during the scan
        // Two seconds of scanning must be enough for both meters, including the one started after
        // startDiscovery.
        PowerMeter.idleFor(2000);

        assertEquals(2, found.size());
        final ConnectionParams params = found.get(left.name);
        // The discovered params carry the meter's own signal strength exactly.
        assertEquals(left.rssi, params.getRssi());
        assertEquals(ProductType.STAGES_POWER, params.getProductType());
        assertNotNull(found.get(right.name));
        connector.stopDiscovery();

        // With a null listener, progress is seen only by polling getConnectionState after the
        // wait.
        final SensorConnection connection = connector.requestSensorConnection(params, null);
        PowerMeter.idleFor(8000);
        assertEquals(SensorConnectionState.CONNECTED, connection.getConnectionState());

        // These capability references are kept and read again after setRider and
        // setBatteryPercent, so they must reflect later data, not a snapshot.
        final BikePower power = (BikePower) connection.getCurrentCapability(CapabilityType.BikePower);
        final CrankRevs crank = (CrankRevs) connection.getCurrentCapability(CapabilityType.CrankRevs);
        // Tolerances: half a watt for power, one rpm for cadence.
        assertEquals(left.powerWatts(), power.getBikePowerData().getPower().asWatts(), 0.5);
        assertEquals(left.cadenceRpm(), crank.getCrankRevsData().getCrankSpeed().asRpm(), 1);
        final Battery battery = (Battery) connection.getCurrentCapability(CapabilityType.Battery);
        assertEquals(left.batteryPercent(), battery.getBatteryData().getPercentLevel());
        // The second argument is the cadence read back as 60 rpm below; power is compared with the
        // meter's own powerWatts rather than a constant.
        left.setRider(30, 60);
        left.setBatteryPercent(40);
        PowerMeter.idleFor(4000);
        assertEquals(left.powerWatts(), power.getBikePowerData().getPower().asWatts(), 0.5);
        assertEquals(60, crank.getCrankRevsData().getCrankSpeed().asRpm(), 1);
        assertEquals(40, battery.getBatteryData().getPercentLevel());

        assertEquals(left.firmwareRevision, ((FirmwareVersion) connection.getCurrentCapability(CapabilityType.FirmwareVersion))
                .getFirmwareVersion());
        // serialNumber is numeric on the meter but DeviceInfo hands back text, hence
        // String.valueOf.
        assertEquals(String.valueOf(left.serialNumber), ((DeviceInfo) connection.getCurrentCapability(CapabilityType.DeviceInfo))
                .getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER));

        final CrankLength crankLength = (CrankLength) connection.getCurrentCapability(CapabilityType.CrankLength);
        // A set and then a get, each followed by idle, so the 175 mm read back has made the round
        // trip through the meter.
        crankLength.sendSetCrankLength(Distance.fromMillimeters(175));
        PowerMeter.idle();
        crankLength.sendGetCrankLength();
        PowerMeter.idle();
        assertEquals(175, crankLength.getCrankLength().asMillimeters(), 0);

        // A one-element array lets the anonymous listener store the value it is given.
        final long[] serial = new long[1];
        final StagesCTRLPT stages = (StagesCTRLPT) connection.getCurrentCapability(CapabilityType.StagesControlPoint);
        stages.addListener(new StagesCTRLPT.Listener() {
            @Override
            public void onSerialNumber(long value) {
                serial[0] = value;
            }
        });
        stages.getSerialNumber();
        PowerMeter.idle();
        assertEquals(left.serialNumber, serial[0]);
        connector.shutdown();
    }
}
