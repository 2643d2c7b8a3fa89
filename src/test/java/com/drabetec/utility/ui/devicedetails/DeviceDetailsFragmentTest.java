/*
 * Drives the device details screen from the launch screen with simulated meters and checks what
 * the views show. Each test starts the phone and its meters, connects through the user helpers and
 * lets simulated time run before it reads views. Several fields are joined into one
 * newline-separated string, so a single assertion covers a whole slot. One test cuts a connection
 * between the connect tap and the details screen to check that the other meter still shows.
 * Another reads the support mail from the chooser and opens its attachment through the content
 * resolver.
 */
package com.drabetec.utility.ui.devicedetails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetec.utility.R;
import com.drabetec.utility.service.MainService;
import com.prinonor.connector.conn.connections.SensorConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

/**
 * Job 3, Connect and watch: Connect opens the device details, which show the connection, live
 * power and cadence, battery, firmware version, serial number and ANT id of each meter; the
 * support button opens the support mail with the log files.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsFragmentTest {

    @Test
    public void connectAndWatchAMeter() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        final Activity details = User.connect(Start.launch(), meter.name);
        // User.connect returns the activity it ends on, which must be the details screen.
        assertTrue(details instanceof DeviceDetailsActivity);
        // The library reads the device information 5 s after connecting; power shows from the
        // second measurement that reaches the screen, cadence from the one after.
        PowerMeter.idleFor(5000);
        // Three views joined by the text helper, each followed by a newline.
        assertEquals("Connected\n4100001\n10001\n", text(details, R.id.connection_status, R.id.serial_number, R.id.ant_id));
        assertTrue(Start.screen(details.findViewById(R.id.ddf_firmwareversion)).contains(meter.firmwareRevision));
        assertLive(details, meter);
        assertEquals(R.drawable.battery_green, battery(details));

        // After the rider changes and the battery drops to 10%, 2 s lets new measurements reach
        // the screen; the icon must be yellow at 10% and red at 4%.
        meter.setRider(20, 60);
        meter.setBatteryPercent(10);
        PowerMeter.idleFor(2000);
        assertLive(details, meter);
        assertEquals(R.drawable.battery_yellow, battery(details));
        meter.setBatteryPercent(4);
        PowerMeter.idle();
        assertEquals(R.drawable.battery_red, battery(details));
    }

    @Test
    public void twoMetersShowBothSides() throws Exception {
        Phone.start(true);
        // The meters are read back with PowerMeter.all instead of the returned list.
        PowerMeter.start(2);
        final Activity details = User.connect(Start.launch(), PowerMeter.all().get(0).name,
                PowerMeter.all().get(1).name);
        PowerMeter.idleFor(1000);
        assertEquals(View.VISIBLE, details.findViewById(R.id.sensor_2).getVisibility());
        final String first = text(details, R.id.connection_status, R.id.serial_number, R.id.ant_id);
        final String second = text(details, R.id.connection_status_2, R.id.serial_number_2, R.id.ant_id_2);
        // Which meter fills the first slot is not fixed, so the two blocks are put in lexical
        // order before comparing.
        assertEquals("Connected\n4100001\n10001\nConnected\n4100002\n10002\n",
                first.compareTo(second) < 0 ? first + second : second + first);
    }

    /** Two meters are connected, and one connection is gone before the details screen looks it up: the other one shows. */
    @Test
    public void meterWithoutConnectionLeavesTheOtherShown() throws Exception {
        // Phone.start returns the running service, whose connections the test reaches into below.
        final MainService service = Phone.start(true);
        final List<PowerMeter> meters = PowerMeter.start(2);
        final Activity discovery = Start.launch();
        User.select(discovery, meters.get(0).name, meters.get(1).name);
        User.tap(discovery, R.id.discovery_connect_btn);
        // Only the second meter's connection is dropped, matched by device name, after the connect
        // tap and before the details screen is followed.
        for (SensorConnection connection : service.getSensorConnections()) {
            if (connection.getDeviceName().equals(meters.get(1).name)) {
                connection.disconnect();
            }
        }
        final Activity details = User.follow(discovery);
        PowerMeter.idleFor(1000);
        // Both slots are read together because the remaining meter may be shown in either one.
        assertTrue(text(details, R.id.connection_status, R.id.serial_number, R.id.ant_id, R.id.connection_status_2,
                R.id.serial_number_2, R.id.ant_id_2).contains("Connected\n4100001\n10001\n"));
    }

    @Test
    public void supportButtonOpensTheChooserWithTheSupportMail() throws Exception {
        Phone.start(true);
        final Activity details = User.connect(Start.launch(), PowerMeter.start(1).get(0).name);
        // The log file is written before the tap so the mail has a file to attach; its content is
        // checked at the end.
        final File log = new File(Environment.getExternalStoragePublicDirectory("StagesPower"), "StagesPower.1.csv");
        Files.write(log.toPath(), "log".getBytes());
        User.tap(details, R.id.ddf_support);
        final Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject ends with the current date as yyyy/MM/dd in the default locale.
        assertEquals("The subject 2.4.0 " + new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date()),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Support Information\nProduct: com.drabetec.utility\nVersion: 2.4.0\n"));
        // The log is attached as a content URI that the mail app can read.
        final List<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", logs.get(0).getScheme());
        try (InputStream in = details.getContentResolver().openInputStream(logs.get(0))) {
            assertEquals("log", new String(in.readAllBytes()));
        }
    }

    /**
     * Appends each view's text and a newline, so n ids give n lines each ending in a newline; an
     * id of a view that is not a TextView fails the cast.
     */
    private static String text(Activity activity, int... ids) {
        final StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(((TextView) activity.findViewById(id)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Power and cadence widgets show the rider's (cadence to the rpm: crank event times are 1/1024 s). */
    private static void assertLive(Activity activity, PowerMeter meter) {
        // Power must match exactly; cadence may be off by 1 rpm.
        assertEquals(meter.powerWatts(), value(activity, R.id.ddf_power_widget));
        assertEquals(meter.cadenceRpm(), value(activity, R.id.ddf_cadence_widget), 1);
    }

    private static int value(Activity activity, int widgetId) {
        // Takes the second line of the widget's shown text, trimmed, as its number, so the widget
        // must show a line before the value.
        return Integer.parseInt(Start.screen(activity.findViewById(widgetId)).split("\n")[1].trim());
    }

    private static int battery(Activity activity) {
        // Only the battery_level_green view is checked, since its drawable changes colour; it must
        // be visible and fully opaque before its resource is returned.
        final ImageView icon = activity.findViewById(R.id.battery_level_green);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(1f, icon.getAlpha(), 0f);
        // getCreatedFromResId gives the drawable resource the image came from, compared against
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
