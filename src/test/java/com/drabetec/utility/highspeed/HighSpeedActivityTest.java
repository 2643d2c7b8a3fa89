/*
 * Checks the high-speed recording screen reached from the device details. Taps on start and lap
 * must split the recording into numbered CSV files in the app's external files folder. The email
 * button must hand those files over as content URIs whose rows carry the expected converted
 * values, and delete must empty the folder. Each tap is followed by 300 ms of simulated time so
 * the meter's samples arrive between taps.
 */
package com.drabetec.utility.highspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.drabetec.utility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class HighSpeedActivityTest {

    @Test
    public void recordsLapsToCsvFilesAndMailsThemAsContentUris() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        final Activity details = User.connect(Start.launch(), meter.name);
        User.tap(details, R.id.ddf_highspeed);
        final Activity hs = User.follow(details);
        final File folder = hs.getExternalFilesDir(null);

        // The last tap stops the recording, so the meter must be out of high-speed mode
        // afterwards.
        for (int id : new int[]{R.id.hs_start, R.id.hs_start, R.id.hs_start, R.id.hs_lap, R.id.hs_start}) {
            User.tap(hs, id); // start, stop, start (next file), lap (next file), stop
            PowerMeter.idleFor(300);
        }
        assertFalse(meter.isHighSpeedMode());
        // File.list returns names in no set order, so they are sorted before comparing.
        assertArrayEquals(new String[]{"stages_data_1.csv", "stages_data_2.csv", "stages_data_3.csv"}, sorted(folder.list()));
        assertTrue(Start.screen(hs).contains("16.0\n")); // torque shown

        User.tap(hs, R.id.hs_email);
        // The started activity wraps the send intent in EXTRA_INTENT, which is unwrapped here.
        final Intent mail = shadowOf(hs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        final List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        final String[] lines = read(hs, files.get(2)).split("\n");
        assertEquals("content", files.get(2).getScheme());
        assertEquals("Timestamp,kgf,Nm,acc_x,acc_y,adc,Cadence,Cad. deg/s,gyro_x,gyro_y,gyro_z,gyro_z deg/s", lines[0]);
        // 16 Nm on a 172.5 mm crank at 90 rpm: 9.5 kgf, 540 deg/s from the cadence and the gyro
        final String[] row = lines[2].split(",");
        // By the header, columns 1, 2, 6, 7 and 11 are kgf, Nm, Cadence, Cad. deg/s and gyro_z
        // deg/s; 90 rpm times 360 degrees over 60 s gives 540 deg/s.
        assertEquals("9.5 16.0 90 540 540.0", row[1] + " " + row[2] + " " + row[6] + " " + row[7] + " " + row[11]);

        User.tap(hs, R.id.hs_delete);
        assertEquals(0, folder.list().length);
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array, so the caller's array is reordered too.
        java.util.Arrays.sort(names);
        return names;
    }

    /** Read as the mail app would. */
    private static String read(Activity activity, Uri uri) throws Exception {
        // Try-with-resources closes the stream even if reading fails; the bytes are decoded with
        // the default charset.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }
}
