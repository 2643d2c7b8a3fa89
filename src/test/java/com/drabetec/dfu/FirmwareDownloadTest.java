/*
 * Robolectric tests of the firmware version lists. One test fetches a list per device type through
 * FirmwareVersionsDownloadTask from a local FirmwareServer that serves a folder, then checks the
 * upgrade and file-name helpers on the result. The other test feeds JSON straight to
 * StagesFirmwareVersion.fromJson. The server is kept in a field so that the @After method stops
 * whichever instance was started last, even after a failed assertion.
 */
package com.drabetec.dfu;

import static com.drabetec.dfu.FirmwareVersionHelper.ConnectedDeviceType.GEN_1_POWER_METER;
import static com.drabetec.dfu.FirmwareVersionHelper.ConnectedDeviceType.GEN_3_POWER_METER;
import static com.drabetec.dfu.FirmwareVersionHelper.ConnectedDeviceType.IC_CONSOLE;
import static com.prinonor.connector.firmware.FirmwareCheckTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FirmwareServer;

/**
 * The app's firmware lists, against the stand-in firmware server.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloadTest {

    /**
     * Its root is an empty directory, which is served below as a folder that holds no lists.
     */
    @Rule
    public TemporaryFolder empty = new TemporaryFolder();

    private FirmwareServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The task delivers its result through result::add; idleUntil gets the condition that this
     * callback has fired, and the first delivery is returned.
     */
    private static List<StagesFirmwareVersion> download(FirmwareVersionHelper.ConnectedDeviceType type) throws Exception {
        final List<List<StagesFirmwareVersion>> result = new ArrayList<>();
        new FirmwareVersionHelper.FirmwareVersionsDownloadTask(result::add).execute(type);
        idleUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void eachDeviceTypeGetsItsListAndTheFileForItsVersion() throws Exception {
        server = FirmwareServer.start(FirmwareServer.FOLDER);
        final List<StagesFirmwareVersion> gen3 = download(GEN_3_POWER_METER);
        assertEquals(3, gen3.size());
        assertEquals(2, download(GEN_1_POWER_METER).size());
        assertEquals(1, download(IC_CONSOLE).size());
        // Per these checks, an installed 1.4.0 or the beta 1.6.0 is upgradeable, while the
        // recommended 1.5.1 is not.
        assertTrue(FirmwareVersionHelper.isVersionUpgradeable(gen3, "1.4.0"));
        assertTrue(FirmwareVersionHelper.isVersionUpgradeable(gen3, "1.6.0"));
        assertFalse(FirmwareVersionHelper.isVersionUpgradeable(gen3, "1.5.1"));
        assertTrue(FirmwareVersionHelper.isVersionBeta(gen3, "1.6.0"));
        assertEquals("1.5.1", FirmwareVersionHelper.getRecommendedFirmwareUpgradeVersion(gen3));
        // A patch from the installed version, else the full file; the target is the current one
        // unless another is picked.
        assertEquals("powermeter_v1.4.0-1.5.1.zip", FirmwareVersionHelper.getFirmwareUpgradeFilename(gen3, "1.4.0", null));
        // The list has no patch from 1.3.0, so the recommended version's full file is chosen.
        assertEquals("powermeter_v1.5.1.zip", FirmwareVersionHelper.getFirmwareUpgradeFilename(gen3, "1.3.0", null));
        assertEquals("powermeter_v1.6.0.zip", FirmwareVersionHelper.getFirmwareUpgradeFilename(gen3, "1.4.0", "1.6.0"));

        // The server lacks the list: no versions, so no update is offered.
        server.stop();
        // A new instance on the empty folder, stored back into the field so @After stops this one.
        server = FirmwareServer.start(empty.getRoot());
        final List<StagesFirmwareVersion> none = download(GEN_3_POWER_METER);
        // A missing list arrives as an empty list, and the helpers then offer no upgrade.
        assertTrue(none.isEmpty());
        assertFalse(FirmwareVersionHelper.isVersionUpgradeable(none, "1.4.0"));
    }

    @Test
    public void versionsJsonKeepsWellFormedEntriesInVersionOrder() {
        // 3.0 has no full_file and 4.0's patch is not an object, so both are dropped; the
        // remaining two come back sorted as 1.0 then 2.0, although 2.0 comes first in the input.
        final List<StagesFirmwareVersion> versions = StagesFirmwareVersion.fromJson("["
                + "{\"firmware_version\":\"2.0\",\"full_file\":\"b.zip\",\"firmware_comment\":\" new \"},"
                + "{\"firmware_version\":\"1.0\",\"full_file\":\"a.zip\",\"patch\":{\"0.9\":\"p.zip\"}},"
                + "{\"firmware_version\":\"3.0\"},"
                + "{\"firmware_version\":\"4.0\",\"full_file\":\"c.zip\",\"patch\":\"p.zip\"}]");
        assertEquals(2, versions.size());
        assertEquals("1.0", versions.get(0).getVersion());
        assertNull(versions.get(0).getComment());
        assertEquals(Collections.singletonMap("0.9", "p.zip"), versions.get(0).getPatches());
        // The comment is trimmed, a missing comment is null, and a missing patch object becomes an
        // empty map.
        assertEquals("new", versions.get(1).getComment());
        assertTrue(versions.get(1).getPatches().isEmpty());
        // Malformed JSON yields an empty list rather than an exception.
        assertTrue(StagesFirmwareVersion.fromJson("{").isEmpty());
    }
}
