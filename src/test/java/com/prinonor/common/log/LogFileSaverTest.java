/*
 * Tests of file logging. LogFileSaver keeps lines at or above its level, saveLogFile writes them
 * and reports the file to a listener, and old files are deleted past the file limit. save blocks
 * on a latch until that report arrives. The second test logs through Logger, then checks that
 * emailLogFiles hands the mail app content URIs that the resolver can read.
 */
package com.prinonor.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.drabetec.utility.util.ApiLogHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class LogFileSaverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File save(LogFileSaver saver) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<File> saved = new AtomicReference<>();
        saver.saveLogFile(new LogFileSaver.SaveLogFileListener() {
            @Override
            public void onSaveLogFileComplete(File fileName) {
                saved.set(fileName);
                done.countDown();
            }
        });
        // The test fails if the listener is not called within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return saved.get();
    }

    @Test
    public void writesRotatesAndListsFiles() throws Exception {
        final File folder = new File(tmp.getRoot(), "logs");
        // 100 bytes a file, at most two files.
        final LogFileSaver saver = new LogFileSaver(Log.INFO, folder, "app", "yyyyMMdd", 2, 100f / (1024 * 1024));
        // DEBUG is below the INFO level, so this line is dropped, as checked below.
        saver.add(Log.DEBUG, "Tag", "below the level");
        saver.add(Log.INFO, "Tag", "line one, long enough to fill the file");
        saver.add(Log.WARN, "Tag", "line two, long enough to fill the file");
        final File first = save(saver);
        assertEquals(1, saver.getAllLogFiles().length);
        final String text = read(first);
        // Each line is written as a level letter, a slash, the tag, a colon and the message.
        assertTrue(text, text.contains(" I/Tag: line one") && text.contains(" W/Tag: line two"));
        assertFalse(text.contains("below the level"));

        saver.add(Log.ERROR, "Tag", "line three");
        saver.add(Log.ERROR, "Tag", "line four, long enough to fill the file");
        saver.add(Log.ERROR, "Tag", "line five");
        final File last = save(saver);

        // Three files were written; the oldest was deleted.
        final File[] files = saver.getAllLogFiles();
        assertEquals(2, files.length);
        assertFalse(first.exists());
        // The newest file is last in the array, so getAllLogFiles lists the oldest first.
        assertEquals(last, files[1]);
        assertTrue(read(files[0]).contains("line four"));
        assertTrue(read(last).contains("line five"));
    }

    /** The app's log files go to the mail app as content URIs that it can read. */
    @Test
    public void emailsTheLogFilesAsContentUris() throws Exception {
        // The phone is set up before logging to file starts. The finally block stops file logging
        // even when an assertion fails.
        Phone.setUp(true);
        final Application app = RuntimeEnvironment.getApplication();
        ApiLogHelper.startLoggingToFile();
        try {
            new Logger("Test").e("mailed line");
            Logger.emailLogFiles(app);
            Intent chooser = null;
            // Polls up to 500 × 10 ms = 5 s, idling the main looper each round so posted work runs
            // until the chooser is started.
            for (int i = 0; i < 500 && chooser == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                chooser = shadowOf(app).getNextStartedActivity();
            }
            // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the file
            // URIs in EXTRA_STREAM.
            final List<Uri> uris = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uris.get(0).getScheme());
            // The file is read through the content resolver, the way a receiving app would read
            // it.
            try (InputStream in = app.getContentResolver().openInputStream(uris.get(0))) {
                final String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(text, text.contains("E/Test: ") && text.contains(" mailed line"));
            }
        } finally {
            Logger.stopLoggingToFile();
        }
    }
}
