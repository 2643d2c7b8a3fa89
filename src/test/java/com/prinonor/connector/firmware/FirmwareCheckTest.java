/*
 * Runs FirmwareChecker2 against a FirmwareServer and reads FirmwareVersion lists straight from
 * JSON. The first test downloads the versions list, has the checker report the upgrade for a
 * device on 2.0.20, then serves an empty folder to a fresh checker to show that the last
 * downloaded list is reused. The second test parses a hand-written list with no server, leaving
 * the download address at the code's defaults, and checks the URL and local file built for each
 * file type.
 */
package com.prinonor.connector.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.prinonor.connector.util.net.DownloadServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.FirmwareServer;

/**
 * The library's firmware check: the versions list, the comparison with the device's version and
 * the file that each upgrade worker downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {

    /**
     * An empty folder to serve when the server must lack the versions list.
     */
    @Rule
    public TemporaryFolder empty = new TemporaryFolder();

    private FirmwareServer server;

    /**
     * Stops whichever server the test started last so it does not outlive the test.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Polls done up to 1000 times, sleeping 10 ms and idling the main looper each time so work
     * posted back to it runs; fails after about ten seconds.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 1000 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ok);
    }

    /**
     * Records the two versions passed to the update callback; reported stays null until then.
     */
    private static final class Checker extends FirmwareChecker2 {
        String[] reported;

        Checker() {
            super(RuntimeEnvironment.getApplication(), ProductType.STAGES_POWER);
        }

        @Override
        protected void onFirmwareUpdateRequired(String currentFWVersion, String upgradeFWVersion) {
            reported = new String[]{currentFWVersion, upgradeFWVersion};
        }
    }

    @Test
    public void listIsDownloadedComparedAndKeptForWhenTheServerFails() throws Exception {
        server = FirmwareServer.start(FirmwareServer.FOLDER);
        final Checker checker = new Checker();
        // The check returns true at once with a null first argument, and the report arrives later
        // through the callback.
        assertTrue(checker.checkFirmwareUsingDeviceInfo(null, "2.0.20"));
        idleUntil(() -> checker.reported != null);
        assertArrayEquals(new String[]{"2.0.20", "2.1.4"}, checker.reported);
        assertEquals(3, checker.getAvailableVersions().size());
        // No upgrade is named for 2.1.4 or 2.2.0, while 3.0.0 is told to move to 2.1.4.
        assertNull(checker.isFirmwareUpgradeRequired("2.1.4"));
        assertNull(checker.isFirmwareUpgradeRequired("2.2.0"));
        assertEquals("2.1.4", checker.isFirmwareUpgradeRequired("3.0.0"));
        assertEquals(server.url() + "/firmware.example/powermeter/v2/firmware/private/stages_pm.2.2.0.bin",
                checker.getFirmware("2.2.0").getDownloadUrl(FirmwareFileType.BIN));

        // The server lacks the list: the list of the last successful download is used.
        server.stop();
        server = FirmwareServer.start(empty.getRoot());
        final Checker offline = new Checker();
        assertTrue(offline.checkFirmwareUsingDeviceInfo(null, "2.0.20"));
        idleUntil(() -> offline.reported != null);
        assertEquals("2.1.4", offline.reported[1]);
    }

    @Test
    public void listParsingAndTheFileEachWorkerAsksFor() {
        System.clearProperty(DownloadServer.PROPERTY); // unset: the code's own addresses
        // Shared fields of two entries, left open for each to add its version.
        final String entry = "{\"firmware_name\":\"stages\",\"firmware_directory\":\"fw\",\"firmware_vendor\":\"pm\","
                + "\"firmware_comment\":\"c\",";
        // Trailing commas inside and after entries are accepted; the third entry has only a name
        // and a version.
        final List<FirmwareVersion> versions = FirmwareVersion.fromJson("[" + entry + "\"firmware_version\":\"1.2.1.4\",},"
                + entry + "\"firmware_version\":\"2.0.9\",\"firmware_password\":\"pw\"},"
                + "{\"firmware_name\":\"stages\",\"firmware_version\":\"3.0.0\"},]");
        assertEquals(2, versions.size());
        assertEquals("2.0.9", versions.get(0).getVersion());
        assertEquals("2.1.4", versions.get(1).getVersion());
        // The entry with a password downloads from the private folder; 2.1.4, with none, does not.
        // The name is firmware_name and firmware_vendor joined by an underscore.
        assertEquals("https://firmware.example/powermeter/v2/firmware/private/stages_pm.2.0.9.WFFirmware",
                versions.get(0).getDownloadUrl(FirmwareFileType.WFFIRMWARE));
        assertEquals("https://firmware.example/powermeter/v2/firmware/stages_pm.2.1.4.bin",
                versions.get(1).getDownloadUrl(FirmwareFileType.BIN));
        // The local file sits under the app's data directory in firmware_directory.
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/fw/stages_pm.2.1.4.WFFirmware",
                versions.get(1).getDownloadFile(RuntimeEnvironment.getApplication(), FirmwareFileType.WFFIRMWARE).getPath());
        // Text that is not a JSON list gives null rather than an empty list.
        assertNull(FirmwareVersion.fromJson("not a list"));
    }
}
