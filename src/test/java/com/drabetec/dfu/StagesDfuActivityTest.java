package com.drabetec.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.drabetec.utility.R;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FirmwareServer;
import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

/**
 * Job 9: the DFU update through the Nordic DFU library and StagesDfuService, against the stand-in
 * meter's buttonless DFU and bootloader. The library runs on its service's thread and waits in real
 * time.
 */
@RunWith(RobolectricTestRunner.class)
public class StagesDfuActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder empty = new TemporaryFolder();

    private FirmwareServer server;
    private PowerMeter meter;
    private ServiceController<StagesDfuService> dfuService;
    private int dfuStarts;
    private static final int STEP_MS = 100;

    @After
    public void stopServer() {
        server.stop();
    }

    private void start() throws Exception {
        Phone.start(true);
        server = FirmwareServer.start(FirmwareServer.FOLDER);
        meter = PowerMeter.start(1).get(0);
    }

    private static void sleep(long ms) throws InterruptedException {
        if (ms > 0) {
            Thread.sleep(ms);
        }
    }

    /**
     * Lets time pass until done, at the pace of real time which the DFU library waits in, as the phone does: Android runs the DFU service the app starts
     * (and knows it runs) and hands it the start it asks for itself.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (start.getComponent().getClassName().equals(StagesDfuService.class.getName())) {
                    if (dfuService == null) {
                        dfuService = Robolectric.buildService(StagesDfuService.class, start).create();
                        final ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                        running.service = new ComponentName(app, StagesDfuService.class);
                        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
                    }
                    dfuService.withIntent(start).startCommand(0, ++dfuStarts);
                }
            }
            final long start = System.nanoTime();
            PowerMeter.idleFor(STEP_MS);
            sleep(STEP_MS - (System.nanoTime() - start) / 1000000);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Until the DFU service has handled all its starts and stopped; then the user leaves the DFU
     * screens (the DFU library keeps their progress listener for the process).
     */
    private void finish(Activity... dfuScreens) throws InterruptedException {
        runUntil(() -> dfuService != null && shadowOf(dfuService.get()).isStoppedBySelf());
        for (Activity screen : dfuScreens) {
            new Instrumentation().callActivityOnDestroy(screen);
        }
    }

    /** A meter running 1.4.0, connected until its details screen offers the update. */
    private Activity meterWithUpdate() throws Exception {
        start();
        meter.firmwareRevision = "1.4.0";
        final Activity details = User.connect(Start.launch(), meter.name);
        PowerMeter.idleFor(5000);
        return details;
    }

    @Test
    public void updateFromDeviceDetailsSucceedsOnceTheMeterReportsTheNewVersion() throws Exception {
        final Activity details = meterWithUpdate();
        User.tap(details, R.id.ddf_upgradefirmware);
        final Activity dfu = User.follow(details);

        final String success = dfu.getString(R.string.stages_dfu_upgrade_success);
        final StringBuilder shown = new StringBuilder();
        runUntil(() -> {
            final String screen = Start.screen(dfu);
            shown.append(screen);
            return screen.contains(success);
        });
        assertTrue(new File(app.getCacheDir(), "powermeter_v1.4.0-1.5.1.zip").isFile());
        assertTrue(shown.toString().contains(dfu.getString(R.string.dfu_status_uploading)));
        assertEquals("1.5.1", meter.firmwareRevision);
        assertTrue(Start.screen(details).contains(" 1.5.1\n"));
        assertFalse(details.findViewById(R.id.ddf_upgradefirmware).isEnabled());
        assertEquals(2, dfuStarts); // in the application, then again in the bootloader
        finish(dfu);
    }

    /** The server lacks the update's file: the screen says so, keeps no file and starts no update. */
    @Test
    public void failedDownloadStartsNoUpdate() throws Exception {
        final Activity details = meterWithUpdate();
        server.stop();
        server = FirmwareServer.start(empty.getRoot());
        User.tap(details, R.id.ddf_upgradefirmware);
        final Activity dfu = User.follow(details);

        final String failed = "Upload failed: " + dfu.getString(R.string.ff_error_download_connection_error);
        runUntil(() -> dfuStarts > 0 || ShadowToast.showedToast(failed));
        assertEquals(0, dfuStarts);
        assertFalse(new File(app.getCacheDir(), "powermeter_v1.4.0-1.5.1.zip").exists());
        assertEquals("1.4.0", meter.firmwareRevision);
        new Instrumentation().callActivityOnDestroy(dfu);
    }

    @Test
    public void meterWaitingInItsBootloaderIsRecoveredFromDiscoveryAndTheNotificationLeadsToTheDfu() throws Exception {
        start();
        meter.firmware.eraseApplication();
        final Activity discovery = Start.launch();
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(discovery.getString(R.string.dfu_recovery_title), shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerMeter.idle();
        final Activity first = User.follow(discovery);

        // The progress notification, once it names the meter, is tapped.
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        final Intent[] tap = new Intent[1];
        runUntil(() -> {
            final Notification n = shadowOf(notifications).getNotification(283);
            tap[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            return tap[0] != null && tap[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS) != null;
        });
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getNotification(283).getChannelId()));
        final Activity dfu = User.follow(Robolectric.buildActivity(NotificationActivity.class, tap[0]).create().get());
        assertEquals(StagesDfuActivity.class, dfu.getClass());
        assertEquals(meter.address, dfu.getIntent().getStringExtra("device_address"));

        final String success = dfu.getString(R.string.stages_dfu_upgrade_success);
        runUntil(() -> Start.screen(dfu).contains(success));
        assertEquals("1.5.1", meter.firmwareRevision);
        assertFalse(meter.firmware.isInBootloader());
        assertEquals(1, dfuStarts); // the screen from the notification started no other update
        finish(first, dfu);
    }
}
