/*
 * Robolectric tests of the discovery screen. Each test starts the phone, then starts one or more
 * meters, then launches the app with Start.launch and checks the list R.id.df_discovered or the
 * error panels. No state is kept in fields, so every test builds its own setup. The private
 * helpers find a row by the name it shows, read a row's signal strength, tap a row and read a
 * row's background resource.
 */
package com.drabetec.utility.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drabetec.utility.R;
import com.drabetec.widget.SignalStrengthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import stages.BikePowerTypes.CrankPosition;
import standin.Phone;
import standin.PowerMeter;
import standin.Start;

/**
 * Job 2, Discover: the meters in range are listed with name and signal strength, up to two are
 * selected, and Bluetooth off takes the enable request and error panel path.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

    @Test
    public void twoMetersGiveTwoRowsWithNameAndSignalStrength() throws Exception {
        // The list is checked straight after launch with no idle, so the meters have to be started
        // before Start.launch for their rows to be there.
        Phone.start(true);
        PowerMeter.start(2);
        final Activity activity = Start.launch();
        final ListView list = activity.findViewById(R.id.df_discovered);
        assertEquals(2, list.getChildCount());
        for (PowerMeter meter : PowerMeter.all()) {
            final View row = row(list, meter.name);
            // Expected strength is (rssi + 75) / 40. For example, rssi -55 gives 20 / 40 = 0.5.
            // The 1e-6 delta allows for float rounding.
            assertEquals((meter.rssi + 75) / 40.0f, signalStrength(row), 1e-6);
        }
    }

    @Test
    public void onlyStagesNamesAreListed() throws Exception {
        Phone.start(true);
        // Of these three names, only stages_power_meter is listed. "stages 10012" is not, so a
        // name that merely starts with stages does not qualify.
        new PowerMeter("stages_power_meter", "C0:5A:6E:00:00:0A", 10010, 4100010L, CrankPosition.LEFT).start();
        new PowerMeter("Other Power 10011", "C0:5A:6E:00:00:0B", 10011, 4100011L, CrankPosition.LEFT).start();
        new PowerMeter("stages 10012", "C0:5A:6E:00:00:0C", 10012, 4100012L, CrankPosition.LEFT).start();
        final ListView list = Start.launch().findViewById(R.id.df_discovered);
        assertEquals(1, list.getChildCount());
        // row throws AssertionError when no row shows the name, so this call is itself the
        // assertion.
        row(list, "stages_power_meter");
    }

    @Test
    @Config(qualifiers = "h1000dp") // three rows in sight
    public void atMostTwoAreSelected() throws Exception {
        Phone.start(true);
        PowerMeter.start(3);
        final Activity activity = Start.launch();
        final ListView list = activity.findViewById(R.id.df_discovered);
        final View connect = activity.findViewById(R.id.discovery_connect_btn);
        // The connect button stays hidden while nothing is selected.
        assertEquals(View.INVISIBLE, connect.getVisibility());
        // Rows 0 and 1 get selected. The third tap is refused because two are already selected.
        for (int i = 0; i < 3; i++) {
            tap(list, i);
        }
        assertEquals(View.VISIBLE, connect.getVisibility());
        // The fragment hands over one serialized parameter set per selected meter, so the length
        // counts the selection.
        assertEquals(2, ((DiscoveryFragment) activity.getFragmentManager().getFragments().get(0))
                .getSerializedConnectionParams().length);
        // Row 2 keeps the unselected background, which shows the third tap was ignored.
        assertEquals(R.drawable.empty_box, background(list, 2));
        tap(list, 0); // a selected row is deselected, which frees a place
        // With row 0 freed, row 2 can now be selected, so the selection is rows 1 and 2.
        tap(list, 2);
        assertEquals(R.drawable.empty_box, background(list, 0));
        assertEquals(R.drawable.blue_box, background(list, 2));
        // Tapping both selected rows again empties the selection, so connect is hidden once more.
        tap(list, 1);
        tap(list, 2);
        assertEquals(View.INVISIBLE, connect.getVisibility());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalShowsTheError() throws Exception {
        Phone.start(true);
        PowerMeter.start(1);
        // The adapter is turned off before launch so that startup takes the enable request path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        final Activity activity = Start.launch();
        // The next started activity is the enable request the app fired while starting.
        final Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Delivers a cancelled result for that request, the same as a user refusing to turn
        // Bluetooth on.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Only the not-enabled panel shows. The not-supported panel and the meter list are both
        // GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.df_err_btlenotenabled).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.df_err_btlenotsupported).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.df_discovered).getVisibility());
    }

    @Test
    public void bluetoothTurnedOnFromTheRequestStartsTheSearch() throws Exception {
        Phone.start(true);
        PowerMeter.start(1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        final Activity activity = Start.launch();
        // The adapter is turned on before RESULT_OK is delivered, so the app finds Bluetooth
        // enabled when it handles the result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The search only starts after the result arrives, so time is allowed here for the meter
        // to be found before the checks.
        PowerMeter.idleFor(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.df_errors).getVisibility());
        row(activity.findViewById(R.id.df_discovered), PowerMeter.all().get(0).name);
    }

    /** The row that shows the name; fails when none does. */
    private static View row(ListView list, String name) {
        // Only the laid-out children are searched, which is the same set that getChildCount
        // counts.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Requiring a newline after the name means the name must end its line. A name that is
            // only the start of a longer name on that line does not match.
            if (Start.screen(list.getChildAt(i)).contains(name + "\n")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static float signalStrength(View row) throws ReflectiveOperationException {
        // The value is read from the view's private field by reflection. Renaming that field in
        // SignalStrengthView makes this throw NoSuchFieldException.
        final Field strength = SignalStrengthView.class.getDeclaredField("mSignalStrength");
        strength.setAccessible(true);
        return strength.getFloat(row.findViewById(R.id.signalStrengthView_sensor_signal));
    }

    private static void tap(ListView list, int i) {
        // performItemClick passes the row view, its position and its adapter id to the list's item
        // click listener, the same as a real tap.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    private static int background(ListView list, int i) {
        // getCreatedFromResId gives the drawable resource the background came from, so the result
        // can be compared with R.drawable ids.
        return shadowOf(list.getChildAt(i).getBackground()).getCreatedFromResId();
    }
}
