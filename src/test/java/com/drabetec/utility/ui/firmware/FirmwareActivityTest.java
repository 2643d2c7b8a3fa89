/*
 * Robolectric tests of the firmware update, started from the device details screen. connect starts
 * the phone service and a firmware server on a given folder. It sets one meter to an earlier
 * platform running 2.0.20, connects to it and subscribes to its FirmwareUpgrade capability,
 * recording the notifications at each flash progress step. upgrade taps the firmware button,
 * confirms, and hands the opened firmware screen to result, which polls until a success or fail
 * panel shows. The fields are filled by connect, so every test must call it first, because
 * stopServer uses server.
 */
package com.drabetec.utility.ui.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drabetec.utility.R;
import com.drabetec.utility.service.MainService;
import com.prinonor.connector.capabilities.Capability.CapabilityType;
import com.prinonor.connector.capabilities.FirmwareUpgrade;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.FirmwareServer;
import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

/**
 * Job 8: the firmware update through the library (FirmwareActivity, MainService.upgradeFirmware,
 * the FirmwareUpgrade capability and its workers), started from the device details screen of an
 * earlier meter running 2.0.20 (2.1.4 is recommended).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareActivityTest {

    /**
     * These paths are relative to a server folder. The failure test copies exactly these two files
     * into a temporary folder.
     */
    private static final String VERSIONS = "firmware.example/powermeter/v2/firmware/versions.txt";
    private static final String RECOMMENDED = "firmware.example/powermeter/v2/firmware/stages_pm.2.1.4.recipe";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FirmwareServer server;
    private MainService service;
    private PowerMeter meter;
    private Activity details;
    /** The progress notification's text and progress at each flash progress step. */
    private final List<String> notified = new ArrayList<>();

    @After
    public void stopServer() {
        server.stop();
    }

    /** Connects to the meter; the progress notification is watched from then on. */
    private void connect(int platform, File serverFolder) throws Exception {
        // The returned service is the one whose notifications and foreground state the tests
        // check.
        service = Phone.start(true);
        server = FirmwareServer.start(serverFolder);
        meter = PowerMeter.start(1).get(0);
        // The platform value picks the update path: the tests pass 2 for the control point path
        // and 3 for the bootloader path.
        meter.firmware.earlierGeneration(platform);
        meter.firmwareRevision = "2.0.20";
        details = User.connect(Start.launch(), meter.name);
        // The wait lets the connection finish before the capability is looked up.
        // iterator().next() takes the first connection, and here only one meter is started.
        PowerMeter.idleFor(5000);
        ((FirmwareUpgrade) service.getSensorConnections().iterator().next().getCurrentCapability(CapabilityType.FirmwareUpgrade))
                .addListener(new FirmwareUpgrade.Listener() {
                    @Override
                    public void onFirmwareDownloadProgressChanged(int percent, boolean finished) {
                    }

                    @Override
                    public void onFirmwareFlashProgressChanged(int percent, boolean finished) {
                        // The notifications are read inside the flash callback so the recorded
                        // progress matches that step. The first test looks for the flashing text
                        // followed by " 50".
                        for (Notification n : shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications()) {
                            notified.add(n.extras.getString(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS));
                        }
                    }

                    @Override
                    public void onFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult result) {
                    }
                });
    }

    /** Taps the firmware button, confirms, and waits on the firmware screen for its result. */
    private Activity upgrade() throws Exception {
        User.tap(details, R.id.ddf_upgradefirmware);
        // The tap opens a confirmation dialog. Its positive button starts the update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerMeter.idle();
        // follow returns the activity that the details screen started, which is the firmware
        // screen.
        return result(User.follow(details));
    }

    private static Activity result(Activity firmware) {
        // Polls at most 100 times, 250 ms apart, for about 25 s. The screen is returned even if
        // neither panel showed, so callers must assert which panel is visible.
        for (int i = 0; i < 100 && !visible(firmware, R.id.ff_success_layout) && !visible(firmware, R.id.ff_fail_layout); i++) {
            PowerMeter.idleFor(250);
        }
        return firmware;
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void codeGoesOverTheFirmwareControlPointAndTheMeterComesBackWithIt() throws Exception {
        connect(2, FirmwareServer.FOLDER);
        final Activity firmware = upgrade();
        assertTrue(visible(firmware, R.id.ff_success_layout));
        assertEquals(firmware.getString(R.string.ff_download_complete_text), text(firmware, R.id.ff_download_progress_text));
        assertEquals(firmware.getString(R.string.ff_flash_complete_text), text(firmware, R.id.ff_flash_progress_text));
        assertTrue(notified.contains(firmware.getString(R.string.notif_firmware_flashing_desc) + " 50"));
        // After a successful update, the service is no longer in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("2.1.4", meter.firmwareRevision);

        // The meter restarts; the app connects again and reads its version.
        for (int i = 0; i < 120 && !Start.screen(details).contains(" 2.1.4\n"); i++) {
            PowerMeter.idleFor(250);
        }
        // The loop above waits up to 120 × 250 ms = 30 s for the reconnected details screen. The
        // leading space and trailing newline make " 2.1.4\n" match only the whole version value.
        assertTrue(Start.screen(details).contains(" 2.1.4\n"));
    }

    @Test
    public void nordicMeterTakesTheImageInItsDfuBootloader() throws Exception {
        connect(3, FirmwareServer.FOLDER);
        final Activity firmware = upgrade();
        assertTrue(visible(firmware, R.id.ff_success_layout));
        PowerMeter.idleFor(1000); // the worker is done once the image is valid; the meter then activates it
        assertEquals("2.1.4", meter.firmwareRevision);
        // The meter has left its bootloader after activating the image.
        assertFalse(meter.firmware.isInBootloader());
    }

    @Test
    public void meterThatRefusesAndThenAFileTheServerLacksShowTheFailPanelWithTheirText() throws Exception {
        // Only the versions list and the recommended recipe are copied, so deleting the recipe
        // later leaves the shared folder untouched.
        for (String file : new String[]{VERSIONS, RECOMMENDED}) {
            final File copy = new File(temp.getRoot(), file);
            // The paths contain folders, which must exist before Files.copy.
            copy.getParentFile().mkdirs();
            Files.copy(new File(FirmwareServer.FOLDER, file).toPath(), copy.toPath());
        }
        connect(2, temp.getRoot());
        // A meter that refuses the update leads to the device error text on the fail panel.
        meter.firmware.refusesUpdates = true;
        Activity firmware = upgrade();
        assertTrue(visible(firmware, R.id.ff_fail_layout));
        assertEquals(firmware.getString(R.string.ff_error_device_error), text(firmware, R.id.ff_fail_text));

        // Tried again once the file is gone from the server.
        meter.firmware.refusesUpdates = false;
        // Asserting the delete makes sure the second attempt really finds the recipe missing on
        // the server.
        assertTrue(new File(temp.getRoot(), RECOMMENDED).delete());
        firmware = upgrade();
        assertTrue(visible(firmware, R.id.ff_fail_layout));
        assertEquals(firmware.getString(R.string.ff_error_download_server_error), text(firmware, R.id.ff_fail_text));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Neither failed attempt changed the meter's version.
        assertEquals("2.0.20", meter.firmwareRevision);
    }

    @Test
    public void pickerOfAnEarlierMeterAsksForTheBetaPasswordBeforeInstallingTheBeta() throws Exception {
        connect(2, FirmwareServer.FOLDER);
        pickBetaWithPassword("alpha");
        // A wrong password starts no firmware screen.
        assertNull(shadowOf(details).getNextStartedActivity());
        pickBetaWithPassword("beta");
        // With the right password, the firmware screen opens and installs the beta.
        assertTrue(visible(result(User.follow(details)), R.id.ff_success_layout));
        assertEquals("2.2.0", meter.firmwareRevision);
    }

    /** Ten taps on the status open the picker of the meter's versions list. */
    private void pickBetaWithPassword(String password) {
        for (int i = 0; i < 10; i++) {
            User.tap(details, R.id.connection_status);
        }
        final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the picker is the beta entry, shown as version, "(BETA)", and its note.
        assertEquals("2.2.0 (BETA): Beta for testers", picker.getListView().getAdapter().getItem(2));
        shadowOf(picker).clickOnItem(2);
        PowerMeter.idle();
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        // Confirming sends the password typed into the prompt's EditText.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerMeter.idle();
    }
}
