package com.drabetec.pairtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.drabetec.utility.R;
import com.drabetec.utility.ui.firmware.FirmwareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.function.BooleanSupplier;

import stages.BikePowerTypes.CrankPairing;
import stages.BikePowerTypes.CrankPosition;
import standin.FirmwareServer;
import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {

    private FirmwareServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Two meters that answer over the air: third generation, or earlier ones on 2.0.20. */
    static List<PowerMeter> meters(boolean earlier) {
        Phone.start(true);
        final List<PowerMeter> meters = PowerMeter.start(2);
        for (PowerMeter meter : meters) {
            meter.answerDelayMs = 30;
            if (earlier) {
                meter.firmware.earlierGeneration(2);
                meter.firmwareRevision = "2.0.20";
            }
        }
        return meters;
    }

    /** Lets time pass, as the user waits, until the screen shows what is awaited (at most 15 s). */
    static void waitFor(BooleanSupplier shown) {
        final long end = System.currentTimeMillis() + 15000;
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            PowerMeter.idleFor(250);
        }
    }

    /** From the start: connect both meters, tap tools and wait for the pair screen to set up both sides. */
    static Activity openPair(List<PowerMeter> meters) throws Exception {
        final Activity details = User.connect(Start.launch(), meters.get(0).name, meters.get(1).name);
        User.tap(details, R.id.ddf_tools);
        final Activity pair = User.follow(details);
        Thread.sleep(2500); // PairFragment sets up the second meter two seconds after the first
        waitFor(() -> side(pair, R.id.left_widget).contains("1000") && side(pair, R.id.right_widget).contains("1000")
                && pair.findViewById(R.id.pair_tool_tools_button).isEnabled());
        return pair;
    }

    static String side(Activity pair, int widgetId) {
        return Start.screen(pair.findViewById(widgetId));
    }

    /** Taps a button and answers the dialog it leads to with the positive button. */
    static String tapAndConfirm(Activity activity, int viewId) {
        final Dialog before = ShadowDialog.getLatestDialog();
        User.tap(activity, viewId);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final String text = Start.screen(dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerMeter.idle();
        return text;
    }

    /** The user leaves the screen, for another one or with the phone's screen off, and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        PowerMeter.idle();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "return"));
        PowerMeter.idle();
    }

    @Test
    public void linksVerifiesZeroesAndOpensToolsOverTheStagesControlPoint() throws Exception {
        final List<PowerMeter> m = meters(false);
        m.get(1).strainTicks = 790;
        final Activity pair = openPair(m);
        assertTrue(side(pair, R.id.left_widget).contains("10001"));
        assertTrue(side(pair, R.id.right_widget).contains("10002"));

        leaveAndReturn(pair); // the meters' answers still reach the screen
        assertTrue(pair.findViewById(R.id.pair_tool_link_button).isEnabled());
        assertTrue(tapAndConfirm(pair, R.id.pair_tool_link_button).contains("Devices are now paired!"));
        assertEquals(10002, m.get(0).pairedAntId);
        assertEquals(10001, m.get(1).pairedAntId);
        assertEquals(CrankPosition.LEFT, m.get(0).crankPosition);
        assertEquals(CrankPosition.RIGHT, m.get(1).crankPosition);
        assertEquals(CrankPairing.DUO, m.get(0).crankPairing);
        assertEquals(CrankPairing.DUO, m.get(1).crankPairing);

        assertTrue(pair.findViewById(R.id.pair_tool_verify_button).isShown());
        assertTrue(tapAndConfirm(pair, R.id.pair_tool_verify_button).contains("Connection confirmed!"));

        User.tap(pair, R.id.pair_tool_zero_offset_button);
        waitFor(() -> side(pair, R.id.right_widget).contains("790"));
        assertTrue(side(pair, R.id.left_widget).contains("812"));
        assertTrue(side(pair, R.id.right_widget).contains("790"));

        assertTrue(pair.findViewById(R.id.pair_tool_tools_button).isEnabled());
        User.tap(pair, R.id.pair_tool_tools_button);
        assertEquals(PairToolsActivity.class.getName(),
                shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Earlier meters (vendor control point): a meter is right by its bike type, whatever its place
     * in the connection order; link gives each its side's crank type and keeps the bike type;
     * verify fails once a meter no longer pairs back; each side's update opens its firmware, and the
     * left one's screen (not the first connection's) shows its update to the end.
     */
    @Test
    public void sidesCrankTypesAndUpdatesOfEarlierMeters() throws Exception {
        final List<PowerMeter> m = meters(true);
        server = FirmwareServer.start(FirmwareServer.FOLDER);
        m.get(0).deviceCapabilities = 0x05; // meter 1: road right
        m.get(1).deviceCapabilities = 0x01; // meter 2: road (left)
        final Activity pair = openPair(m);
        assertTrue(side(pair, R.id.left_widget).contains("10002"));
        assertTrue(side(pair, R.id.right_widget).contains("10001"));

        assertTrue(tapAndConfirm(pair, R.id.pair_tool_link_button).contains("Devices are now paired!"));
        assertEquals(0x25, m.get(0).deviceCapabilities); // right pedal, road right
        assertEquals(0x11, m.get(1).deviceCapabilities); // left pedal, road
        assertEquals(10002, m.get(0).pairedAntId);
        assertEquals(10001, m.get(1).pairedAntId);

        m.get(1).pairedAntId = 10003;
        assertTrue(tapAndConfirm(pair, R.id.pair_tool_verify_button).contains("Could not confirm connection."));

        Intent firmware = null;
        for (int i = 0; i < 2; i++) {
            final View update = pair.findViewById(i == 0 ? R.id.update_right : R.id.update_left);
            waitFor(update::isShown);
            assertTrue(update.isShown());
            tapAndConfirm(pair, update.getId());
            firmware = shadowOf(pair).getNextStartedActivity();
            assertEquals(FirmwareActivity.class.getName(), firmware.getComponent().getClassName());
            assertTrue(firmware.getStringExtra("connectionParams").contains(m.get(i).address));
        }
        // The left meter is not the first connection: its firmware screen follows its update to the end.
        final Activity left = Robolectric.buildActivity(FirmwareActivity.class, firmware).setup().get();
        waitFor(() -> left.findViewById(R.id.ff_success_layout).isShown());
        assertTrue(left.findViewById(R.id.ff_success_layout).isShown());
        PowerMeter.idleFor(1000); // the meter flashes the image as it restarts
        assertEquals("2.1.4", m.get(1).firmwareRevision);
    }
}
