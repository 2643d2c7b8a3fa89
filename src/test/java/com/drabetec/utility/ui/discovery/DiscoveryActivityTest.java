/*
 * Covers the permission steps of the launch screen. With permissions granted, discovery opens
 * without a request. Without them, Phone.PERMISSIONS is requested and the screen stays after the
 * answer comes back. With the rationale flag set for fine location, an explanation dialog comes
 * first and its positive button leads to the request.
 */
package com.drabetec.utility.ui.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.drabetec.utility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest {

    @Test
    public void launcherOpensTheDiscoveryScreenWithoutAskingWhenGranted() throws Exception {
        // Phone.start(true) grants the permissions before launch, so no request may be recorded.
        Phone.start(true);
        final Activity activity = Start.launch();
        assertTrue(activity instanceof DiscoveryActivity);
        assertTrue(Start.screen(activity).contains(activity.getString(R.string.discovery_instructions)));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionsAreAskedAndARefusalKeepsTheScreen() throws Exception {
        Phone.start(false);
        final Activity activity = Start.launch();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Phone.PERMISSIONS, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[6]);
        assertTrue(Start.screen(activity).contains(activity.getString(R.string.discovery_instructions)));
    }

    @Test
    public void rationaleShowsTheExplanationWhoseOkAsksAgain() throws Exception {
        Phone.start(false);
        // The rationale flag is set on the package manager's shadow before launch, so the activity
        // sees it when it checks permissions on start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        final Activity activity = Start.launch();
        // No request yet: the explanation dialog comes first.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets pending work run so the request started by the OK button is recorded.
        Phone.idle();
        // Only the count is compared: the repeated request must ask for as many permissions as the
        // first one.
        assertEquals(Phone.PERMISSIONS.length,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }
}
