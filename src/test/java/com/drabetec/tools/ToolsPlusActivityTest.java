/*
 * Drives the single-meter tools screen under a German locale. It reads the meter's settings into
 * the fields, writes new ones through each set button, then reopens the screen to check that the
 * meter now reports them. Last it runs DAC calibration and the unloaded and loaded strain
 * readings. The first activity is built step by step so a button can be tapped after create but
 * before start. The second is built with setup and must read back what the first wrote.
 * Locale.setDefault is process-wide, so the default captured per instance is restored after each
 * test.
 */
package com.drabetec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabetec.utility.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

import stages.BikePowerTypes;

@RunWith(RobolectricTestRunner.class)
public class ToolsPlusActivityTest {

    /**
     * Captured when the test instance is built, before the test replaces the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** On a phone that writes decimals with a comma, the fields still hold what the setters read. */
    @Test
    public void readsSetsAndCalibratesTheMeter() throws Exception {
        // The German locale writes decimals with a comma, which is why the temperature label later
        // ends in 21,50 while the input fields must keep a point.
        Locale.setDefault(Locale.GERMANY);
        Phone.start(true);
        // as on Android, unbinding does not report the service as disconnected
        final PowerMeter meter = PowerMeter.start(1).get(0);
        final Intent intent = new Intent(User.connect(Start.launch(), meter.name), ToolsPlusActivity.class);
        // Checks that the package manager resolves the intent to an activity, i.e. that
        // ToolsPlusActivity is declared.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        final ActivityController<ToolsPlusActivity> first = Robolectric.buildActivity(ToolsPlusActivity.class, intent).create();
        first.get().findViewById(R.id.set_slope_button).performClick(); // before the service connects: nothing is set
        first.start().resume().visible();
        PowerMeter.idleFor(1000);
        Activity tools = first.get();
        // Fields in order: slope, temperature slope, crank length, DAC, ANT id, paired ANT id,
        // then the selected items of the crank type and crank orientation spinners.
        assertEquals("0.1000000 -0.2000 172.5 32 10001 200 Left Only 1", fields(tools));
        assertTrue(((CheckBox) tools.findViewById(R.id.checkboxGyroEnabled)).isChecked());

        // Each row pairs an input id with the button that sends it; values[i] is typed into
        // sets[i][0] before sets[i][1] is tapped.
        final int[][] sets = {{R.id.slope_input, R.id.set_slope_button}, {R.id.temp_slope_input, R.id.set_temp_slope_button},
                {R.id.crank_length_input, R.id.set_crank_length_button}, {R.id.dac_input, R.id.set_dac_button},
                {R.id.ant_id_input, R.id.set_ant_button}, {R.id.paired_ant_id_input, R.id.set_paired_ant_id_button}};
        final String[] values = {"0.0123456", "-0.5", "175", "40", "12345", "500"};
        for (int i = 0; i < sets.length; i++) {
            ((TextView) tools.findViewById(sets[i][0])).setText(values[i]);
            User.tap(tools, sets[i][1]);
        }
        ((Spinner) tools.findViewById(R.id.crank_type_spinner)).setSelection(5);
        User.tap(tools, R.id.set_crank_type_button);
        ((Spinner) tools.findViewById(R.id.crank_orientation_spinner)).setSelection(6);
        User.tap(tools, R.id.set_crank_orientation_button);
        // Tapping the checked gyro box clears it; the reopened screen must show it unchecked.
        User.tap(tools, R.id.checkboxGyroEnabled);
        // Pause, stop and destroy take the first screen down, so the screen built next connects
        // afresh and reads from the meter, not from the old views.
        first.pause().stop().destroy();
        assertEquals(BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_IC, meter.bikeType);

        tools = Robolectric.buildActivity(ToolsPlusActivity.class, intent).setup().get();
        PowerMeter.idleFor(1000);
        // Typed values come back in the screen's own format: -0.5 as -0.5000 and 175 as 175.0.
        assertEquals("0.0123456 -0.5000 175.0 40 12345 500 Right IC 6", fields(tools));
        assertFalse(((CheckBox) tools.findViewById(R.id.checkboxGyroEnabled)).isChecked());

        // Calibration writes the meter's new DAC into the DAC field; it must differ from the 40
        // set earlier, so the field was really refreshed.
        User.tap(tools, R.id.calibrate_dac_button);
        assertEquals(String.valueOf(meter.dac), text(tools, R.id.dac_input));
        assertTrue(meter.dac != 40);

        // The meter is read once after setRider(0, 0) and once after setRider(20, 0). The labels
        // must show both strain tick counts and their difference (loaded minus unloaded), and the
        // temperature label uses the German decimal comma.
        meter.setRider(0, 0);
        User.tap(tools, R.id.unloaded_button);
        meter.setRider(20, 0);
        User.tap(tools, R.id.loaded_button);
        final int unloaded = meter.strainTicks, loaded = meter.loadedStrainTicks();
        assertEquals(unloaded + " " + loaded + " " + (loaded - unloaded) + " 21,50", text(tools, R.id.unloaded_label) + " "
                + text(tools, R.id.loaded_label) + " " + text(tools, R.id.diff_label) + " " + text(tools, R.id.temperature_label));
    }

    /**
     * Joins the six input fields and the two spinners' selected items with single spaces, so one
     * assertEquals covers the whole screen.
     */
    private static String fields(Activity a) {
        return text(a, R.id.slope_input) + " " + text(a, R.id.temp_slope_input) + " " + text(a, R.id.crank_length_input) + " "
                + text(a, R.id.dac_input) + " " + text(a, R.id.ant_id_input) + " " + text(a, R.id.paired_ant_id_input) + " "
                + ((Spinner) a.findViewById(R.id.crank_type_spinner)).getSelectedItem() + " "
                + ((Spinner) a.findViewById(R.id.crank_orientation_spinner)).getSelectedItem();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
