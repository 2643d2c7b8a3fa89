/*
 * Checks the firmware part of the device details screen against a running firmware server. With
 * the meter on an older revision, the upgrade button stays disabled until the revision is read;
 * then the row marks an update and the button becomes enabled. Ten taps on the connection status
 * open a list dialog of the versions the server offers, and two horizontal swipes on the screen
 * open it as well. The test starts the server itself and the After hook stops it.
 */
package com.drabetec.utility.ui.devicedetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.drabetec.utility.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FirmwareServer;
import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

/**
 * Job 7: the firmware row and button of the device details screen, and the hidden version picker.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsFirmwareTest {

    private FirmwareServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rowAndButtonShowTheUpdateAndTenTapsOnTheStatusOrTwoSwipesListTheVersions() throws Exception {
        Phone.start(true);
        server = FirmwareServer.start(FirmwareServer.FOLDER);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        meter.firmwareRevision = "1.4.0";
        final Activity details = User.connect(Start.launch(), meter.name);
        assertFalse(details.findViewById(R.id.ddf_upgradefirmware).isEnabled());

        PowerMeter.idleFor(5000); // the revision is read a few seconds into the connection
        assertTrue(Start.screen(details).contains("1.4.0 (update available)\n"));
        assertTrue(details.findViewById(R.id.ddf_upgradefirmware).isEnabled());

        // The picker is read right after the tenth tap, so it must be open by then.
        for (int i = 0; i < 10; i++) {
            User.tap(details, R.id.connection_status);
        }
        // Copies every adapter item into a list so the whole order can be compared at once.
        final ListAdapter picker = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        final List<Object> items = new ArrayList<>();
        for (int i = 0; i < picker.getCount(); i++) {
            items.add(picker.getItem(i));
        }
        assertEquals(Arrays.asList("1.4.0 (LEGACY): Earlier release", "1.5.1 (RECOMMENDED): Recommended release",
                "1.6.0 (BETA): Beta for testers"), items);

        // A long swipe to the left and one back open it too; a plain touch afterwards does not.
        final AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
        // Two levels above the status view is the view that the swipes are sent to.
        final View screen = (View) details.findViewById(R.id.connection_status).getParent().getParent();
        final AlertDialog[] latest = new AlertDialog[3];
        // Each row holds the x of ACTION_DOWN and of ACTION_UP at y 100: 900 to 450 moves 450 to
        // the left, 450 to 900 moves back right, 450 to 450 is a plain touch.
        final float[][] touches = {{900, 450}, {450, 900}, {450, 450}};
        for (int i = 0; i < touches.length; i++) {
            // Arguments are downTime, eventTime, action, x, y and metaState, with both times left
            // at 0.
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touches[i][0], 100, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, touches[i][1], 100, 0));
            latest[i] = ShadowAlertDialog.getLatestAlertDialog();
        }
        // The latest dialog still being the tapped one shows the left swipe alone opens nothing; a
        // new dialog after the swipe back, unchanged after the touch, shows which gesture opens
        // it.
        assertSame(tapped, latest[0]);
        assertNotSame(tapped, latest[1]);
        assertSame(latest[1], latest[2]);
    }
}
