/*
 * Robolectric tests of the tools screen for one meter, opened from its details screen. openTools
 * taps the tools button and follows to the started activity. reveal swipes until the crank length
 * and orientation controls show. texts reads TextViews in the order of the given ids, so the
 * SETTINGS order lines up with each expected list. The tests cover both the current meter and an
 * earlier one, and the calibration type derived from notified values.
 */
package com.drabetec.utility.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.drabetec.pairtool.PairActivityTest;
import com.drabetec.utility.R;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stages.BikePowerTypes;
import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    /**
     * The nine ids are in the same order as the expected value lists in the tests. Reordering one
     * means reordering the other.
     */
    private static final int[] SETTINGS = {R.id.tools_serial_number, R.id.tools_network_id, R.id.tools_crank_length,
            R.id.tools_slope, R.id.tools_temp_slope, R.id.tools_dpot, R.id.tools_calibration_type, R.id.tools_orientation,
            R.id.tools_device_type};

    private static Activity openTools(Activity details) throws Exception {
        User.tap(details, R.id.ddf_tools);
        return User.follow(details);
    }

    /** Four long swipes to the left bring out the crank length and orientation controls. */
    private static void reveal(Activity tools) {
        // The swipes go to the parent that holds the settings, not to a single field.
        final View screen = (View) tools.findViewById(R.id.tools_serial_number).getParent();
        for (int i = 0; i < 4; i++) {
            // Each swipe is a press at x 900 and a release at x 450 on the same y, which is a 450
            // px move to the left.
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 100, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 100, 0));
        }
        // Checks that the swipes actually revealed the hidden controls.
        assertEquals(View.VISIBLE, tools.findViewById(R.id.set_crank_length).getVisibility());
    }

    private static List<String> texts(Activity activity, int... ids) {
        final String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) activity.findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }

    @Test
    public void toolsShowTheSettingsAndSetOrientationGyroAndUnpairOverTheStagesControlPoint() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        // a left crank paired with a right one: unpair is offered
        meter.crankPairing = BikePowerTypes.CrankPairing.DUO;
        meter.pairedAntId = 10002;
        final Activity tools = openTools(User.connect(Start.launch(), meter.name));

        // For this meter, orientation reads "1" and the device type includes the crank side, "ROAD
        // Left".
        assertEquals(Arrays.asList("4100001", "10001", "172.5", "0.10000", "-0.20000", "32", "A", "1", "ROAD Left"),
                texts(tools, SETTINGS));
        assertTrue(((Switch) tools.findViewById(R.id.tools_gyro_switch)).isChecked());

        reveal(tools);
        ((Spinner) tools.findViewById(R.id.orientation_spinner)).setSelection(4); // 5
        // Idling lets the spinner selection be handled before the set button is tapped.
        PowerMeter.idle();
        User.tap(tools, R.id.set_orientation_button);
        assertEquals(5, meter.crankOrientation);

        // The switch starts checked, so the first tap turns the gyro off and the second turns it
        // back on.
        User.tap(tools, R.id.tools_gyro_switch);
        assertFalse(meter.gyroEnabled);
        User.tap(tools, R.id.tools_gyro_switch);
        assertTrue(meter.gyroEnabled);

        PairActivityTest.leaveAndReturn(tools);
        User.tap(tools, R.id.tools_unpair_button);
        // Unpairing a DUO crank leaves it SOLO.
        assertEquals(BikePowerTypes.CrankPairing.SOLO, meter.crankPairing);
    }

    /** An earlier meter: settings, crank length set and read back, unpair. */
    @Test
    public void earlierMeterOverTheVendorControlPoint() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        meter.firmware.earlierGeneration(2);
        meter.pairedAntId = 10002;
        meter.deviceCapabilities = 0x11; // left pedal, road
        final Activity details = User.connect(Start.launch(), meter.name);
        Activity tools = openTools(details);

        // The earlier meter shows "N/A" for orientation and "ROAD" with no side.
        assertEquals(Arrays.asList("4100001", "10001", "172.5", "0.10000", "-0.20000", "32", "A", "N/A", "ROAD"),
                texts(tools, SETTINGS));

        reveal(tools);
        ((Spinner) tools.findViewById(R.id.crank_length_spinner)).setSelection(7); // 177.5
        PowerMeter.idle();
        User.tap(tools, R.id.set_crank_length);
        // A delta of 0 demands exactly the length at spinner position 7.
        assertEquals(177.5, meter.crankLengthMm, 0);
        assertEquals("Crank length successfully updated", ShadowToast.getTextOfLatestToast());

        User.tap(tools, R.id.tools_unpair_button);
        assertEquals(0x01, meter.deviceCapabilities); // standard crank, road
        assertEquals(0, meter.pairedAntId);
        // Once unpaired, the unpair button is hidden.
        assertEquals(View.INVISIBLE, tools.findViewById(R.id.tools_unpair_button).getVisibility());

        // opened again, the tools read back from the meter what was set
        tools.finish();
        // The reopened screen reads its values from the meter again, so the new length and the
        // hidden unpair button must persist.
        tools = openTools(details);
        assertEquals("177.5", texts(tools, R.id.tools_crank_length).get(0));
        assertEquals(View.INVISIBLE, tools.findViewById(R.id.tools_unpair_button).getVisibility());
    }

    /** Calibration type from the nonlinear values: A none, C the Ultegra set (with its tolerances), B any other. */
    @Test
    public void calibrationTypeFollowsTheNonlinearValues() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        final Activity tools = openTools(User.connect(Start.launch(), meter.name));
        // threshold in g, adjust up and down in 1/10000, as the meter reports them
        final int[][] values = {{0, 10000, 10000}, {2950, 10145, 9925}, {3050, 10155, 9915}, {3051, 10150, 9920},
                {3000, 10144, 9920}, {3000, 10150, 9926}, {0, 10000, 10001}};
        final StringBuilder types = new StringBuilder();
        for (int[] v : values) {
            // After the leading byte, each value goes out as two little-endian bytes: low byte,
            // then v >> 8. For example, 3050 = 0x0BEA is sent as 0xEA, 0x0B.
            meter.notifyValue(Type.STAGES_CONTROL_POINT, new byte[]{0x1E, (byte) v[0], (byte) (v[0] >> 8),
                    (byte) v[1], (byte) (v[1] >> 8), (byte) v[2], (byte) (v[2] >> 8)});
            PowerMeter.idle();
            types.append(texts(tools, R.id.tools_calibration_type).get(0));
        }
        // The types are A for none, then C for both ends of the accepted threshold range (2950 and
        // 3050). After that comes B for 3051, for up 10144, for down 9926, and for a single step
        // off none.
        assertEquals("ACCBBBB", types.toString());
    }
}
