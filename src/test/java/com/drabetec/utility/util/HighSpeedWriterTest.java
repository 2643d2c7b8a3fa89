/*
 * One Robolectric test of the debug row writer. It checks that writing before open throws, and how
 * three- and six-value rows are formatted in the saved file.
 */
package com.drabetec.utility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HighSpeedWriterTest {

    /** The firmware-debug stream's rows: time, kgf, Nm, then accelerometer and ADC when asked. */
    @Test
    public void debugRowsHaveThreeOrSixColumnsAndNeedAnOpenFile() throws Exception {
        // External storage is marked as mounted first, because the file is written under
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final HighSpeedWriter writer = new HighSpeedWriter(RuntimeEnvironment.getApplication());
        assertThrows(IOException.class, () -> writer.writeLine(0, 1, 2));
        writer.open();
        // The force and torque values get one decimal, so 9.46 becomes 9.5 and 16.04 becomes 16.0.
        writer.writeLine(10, 9.46, 16.04);
        // -1.25 is written as -1.3. The last three values come out as integers.
        writer.writeLine(20, -1.25, 0, -3, 2047, 890);
        writer.close();
        final List<String> lines = Files.readAllLines(new File(
                RuntimeEnvironment.getApplication().getExternalFilesDir(null), writer.getCurrentFileName()).toPath());
        // subList(1, 3) skips the file's first line, so only the two data rows are compared.
        assertEquals(List.of("10, 9.5, 16.0", "20, -1.3, 0.0, -3, 2047, 890"), lines.subList(1, 3));
    }
}
