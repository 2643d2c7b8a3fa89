/*
 * Exercises HardwareConnector on three network types: SIM discovery and connection behind a
 * feature key, the INTERNAL stack built on the phone's SensorManager, and an ANT request that
 * reports missing hardware. Each test gets a new connector from setUp, and tearDown shuts it down
 * and clears the SIM key, so no test inherits another's devices or feature state. Discovered
 * params collect in found, keyed by id in arrival order, and connection events in events; time
 * advances only through run, which idles the main looper.
 */
package com.prinonor.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;


import com.prinonor.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.prinonor.connector.HardwareConnectorEnums.SensorConnectionError;
import com.prinonor.connector.HardwareConnectorEnums.SensorConnectionState;
import com.prinonor.connector.HardwareConnectorTypes.NetworkType;
import com.prinonor.connector.capabilities.Accelerometer;
import com.prinonor.connector.capabilities.BikePower;
import com.prinonor.connector.capabilities.Capability.CapabilityType;
import com.prinonor.connector.capabilities.CrankRevs;
import com.prinonor.connector.conn.connections.SensorConnection;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.listeners.discovery.DiscoveryListener;
import com.prinonor.connector.listeners.discovery.DiscoveryResult;
import com.prinonor.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.prinonor.connector.util.Features;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Discovery and connection through HardwareConnector on the SIM, INTERNAL and ANT network types. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prinonor") // the library's clocks follow the looper's
public class HardwareConnectorStacksTest {

    /**
     * Feature key passed to Features.enable to open the SIM stack; without it a SIM discovery
     * reports FAILED.
     */
    private static final String SIM_KEY = "d50cf831-acf6-4762-bcb9-497e9e8de369"; // ENABLE_SIM_STACK

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Insertion order is kept so the SIM discovery order can be compared as a string.
     */
    private final Map<String, ConnectionParams> found = new LinkedHashMap<>();
    /**
     * States, capability types and errors in the order the sensor listener hears them, mixed in
     * one list.
     */
    private final List<Object> events = new ArrayList<>();
    private HardwareConnector connector;

    private final DiscoveryListener discovery = new DiscoveryListener() {
        @Override public void onDeviceDiscovered(ConnectionParams params) { found.put(params.getId(), params); }
        @Override public void onDiscoveredDeviceLost(ConnectionParams params) { }
        @Override public void onDiscoveredDeviceRssiChanged(ConnectionParams params, int rssi) { }
    };

    private final SensorConnection.Listener sensor = new SensorConnection.Listener() {
        @Override public void onNewCapabilityDetected(SensorConnection c, CapabilityType type) { events.add(type); }
        @Override public void onSensorConnectionStateChanged(SensorConnection c, SensorConnectionState state) { events.add(state); }
        @Override public void onSensorConnectionError(SensorConnection c, SensorConnectionError error) { events.add(error); }
    };

    @Before
    public void setUp() {
        connector = new HardwareConnector(context, new HardwareConnector.Listener() {
            @Override public void onHardwareConnectorStateChanged(NetworkType type, HardwareConnectorState state) { }
            @Override public void onFirmwareUpdateRequired(SensorConnection c, String current, String recommended) { }
        });
    }

    @After
    public void tearDown() {
        connector.shutdown();
        Features.disable(SIM_KEY);
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; run(0) runs only the work
     * already due.
     */
    private static void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void simSensorsAreDiscoveredConnectAndDeliverData() {
        // Before the key is enabled, SIM discovery fails; the same call then succeeds once
        // Features.enable returns true.
        assertEquals(DiscoveryResultCode.FAILED, connector.startDiscovery(discovery, NetworkType.SIM).getResult(NetworkType.SIM));
        assertTrue(Features.enable(SIM_KEY));
        assertEquals(DiscoveryResultCode.SUCCESS, connector.startDiscovery(discovery, NetworkType.SIM).getResult(NetworkType.SIM));
        run(1000);
        assertEquals("[HRM-1, RFLKT-PLUS-1, FOOTPOD-1, RPM-1, BLUE-SC-1, PWR-1, PWR-SPD-CAD-1]", found.keySet().toString());

        // The power sensor with speed and cadence: power from its CPMM helper, cadence from its CSCM helper.
        SensorConnection connection = connector.requestSensorConnection(found.get("PWR-SPD-CAD-1"), sensor);
        final List<BikePower.Data> power = new ArrayList<>();
        final List<CrankRevs.Data> cadence = new ArrayList<>();
        // One second of connection time passes before the BikePower and CrankRevs capabilities are
        // fetched and listened to.
        run(1000);
        ((BikePower) connection.getCurrentCapability(CapabilityType.BikePower)).addListener(power::add);
        ((CrankRevs) connection.getCurrentCapability(CapabilityType.CrankRevs)).addListener(cadence::add);
        run(2000);
        // The first two events are the states, in this order; capability types follow later in the
        // list.
        assertEquals(SensorConnectionState.CONNECTING, events.get(0));
        assertEquals(SensorConnectionState.CONNECTED, events.get(1));
        assertTrue(connection.isConnected());
        assertTrue(events.toString(), events.containsAll(Arrays.asList(CapabilityType.BikePower, CapabilityType.CrankRevs)));
        // Exactly two power samples arrive in the two seconds after the listener is added; the
        // second must lie between 100 and 230 W.
        assertEquals(2, power.size());
        final double watts = power.get(1).getPower().asWatts();
        assertTrue(power.toString(), watts >= 100 && watts <= 230);
        final double rpm = cadence.get(cadence.size() - 1).getCrankSpeed().asRpm();
        // Cadence arrives more often: at least three samples, the latest between 60 and 120 rpm.
        assertTrue(cadence.toString(), cadence.size() >= 3 && rpm >= 60 && rpm <= 120);

        // A second caller for the same sensor gets the same connection, and its listener hears it too.
        final List<Object> second = new ArrayList<>();
        assertSame(connection, connector.requestSensorConnection(found.get("PWR-SPD-CAD-1"), new SensorConnection.Listener() {
            @Override public void onNewCapabilityDetected(SensorConnection c, CapabilityType type) { }
            @Override public void onSensorConnectionStateChanged(SensorConnection c, SensorConnectionState state) { second.add(state); }
            @Override public void onSensorConnectionError(SensorConnection c, SensorConnectionError error) { }
        }));

        // The second listener joined after CONNECTED, so the disconnect states are all it hears,
        // matching the last two entries of events.
        connection.disconnect();
        run(100);
        assertEquals(Arrays.asList(SensorConnectionState.DISCONNECTING, SensorConnectionState.DISCONNECTED), events.subList(events.size() - 2, events.size()));
        assertEquals(events.subList(events.size() - 2, events.size()), second);
        // Once disconnected, the connection is no longer listed by the connector.
        assertTrue(connector.getSensorConnections().isEmpty());
    }

    @Test
    public void discoveryAskingForAntLikeMainServiceMeetsAStubStack() {
        // BTLE is asked for alongside ANT, but only the ANT result and state are checked.
        final DiscoveryResult result = connector.startDiscovery(discovery, NetworkType.ANT, NetworkType.BTLE);
        assertEquals(DiscoveryResultCode.HARDWARE_NOT_SUPPORTED, result.getResult(NetworkType.ANT));
        assertEquals(HardwareConnectorState.HARDWARE_NOT_SUPPORTED, connector.getHardwareConnectorState(NetworkType.ANT));
        // Stopping ANT discovery after it was refused must not throw.
        connector.stopDiscovery(NetworkType.ANT);
    }

    @Test
    public void internalStackOffersThePhoneSensorsAndDeliversAcceleration() {
        final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Two phone sensors are registered with the shadow SensorManager before discovery so the
        // INTERNAL stack can list them.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        assertEquals(DiscoveryResultCode.SUCCESS, connector.startDiscovery(discovery, NetworkType.INTERNAL).getResult(NetworkType.INTERNAL));
        // Discovery results are posted, so run(0) lets them reach the listener without advancing
        // time.
        run(0);
        // Compared as a set, since the order of the phone sensors is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("INTERNAL_ACCELEROMETER", "INTERNAL_TEMPERATURE_13")), found.keySet());
        assertEquals(HardwareConnectorState.HARDWARE_READY, connector.getHardwareConnectorState(NetworkType.INTERNAL));

        final SensorConnection connection = connector.requestSensorConnection(found.get("INTERNAL_ACCELEROMETER"), sensor);
        final SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 9.8f}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        run(0);
        // For an INTERNAL connection the listener hears only the capability type by this point, no
        // state changes.
        assertEquals(Arrays.asList(CapabilityType.Accelerometer), events);
        // The capability listener is added after the first event, so data.get(0) comes from the
        // second event; no run is needed for it to arrive.
        final List<Accelerometer.Data> data = new ArrayList<>();
        ((Accelerometer) connection.getCurrentCapability(CapabilityType.Accelerometer)).addListener(data::add);
        shadowOf(sensors).sendSensorEventToListeners(event);
        // With gravity included the raw 9.8 comes back; the filter gives 0.2 × 9.8 = 1.96 after
        // the first sample and 0.8 × 1.96 + 0.2 × 9.8 = 3.528 after the second.
        assertEquals(9.8f, data.get(0).getAccelerationZ(true), 1e-4);
        // Gravity after two samples of 9.8 through the 0.8 low-pass filter: 3.528.
        assertEquals(9.8f - 3.528f, data.get(0).getAccelerationZ(false), 1e-4);

        connection.disconnect();
        // Disconnecting unregisters from SensorManager at once, with no looper run.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void simProductTypesHaveCapabilitiesAndAnUnsimulatedOneLeavesNoPoller() {
        assertTrue(Features.enable(SIM_KEY));
        connector.startDiscovery(discovery, NetworkType.SIM);
        run(1000);
        final Map<String, String> capabilities = new LinkedHashMap<>();
        // A TreeSet sorts each capability set so its string form does not depend on the order
        // returned.
        for (ConnectionParams params : found.values())
            capabilities.put(params.getId(), new TreeSet<>(params.getCapabilities(context)).toString());
        // The params list only BikePower for PWR-SPD-CAD-1 even though a connection to it also
        // offers CrankRevs.
        assertEquals("{HRM-1=[Heartrate], RFLKT-PLUS-1=[Rflkt], FOOTPOD-1=[RunStepRate, RunSpeed], RPM-1=[CrankRevs],"
                + " BLUE-SC-1=[CrankRevs, WheelRevs], PWR-1=[BikePower], PWR-SPD-CAD-1=[BikePower]}", capabilities.toString());

        // Asking to connect to a product type the SIM stack does not simulate throws an
        // AssertionError with this message.
        final AssertionError refused = assertThrows(AssertionError.class,
                () -> connector.requestSensorConnection(found.get("FOOTPOD-1"), sensor));
        assertEquals("GENERIC_FOOTPOD not simulated yet", refused.getMessage());
        run(1000); // no poller of the refused device runs on, throwing on the main looper
    }
}
