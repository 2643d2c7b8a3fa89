/*
 * Checks the tools screen reached from the pair screen. Two meters are first set to point at each
 * other with DUO pairing; the static helpers of PairActivityTest then connect them and open the
 * pair screen. The tools screen must then show each side's ANT id, serial number, crank length and
 * paired id. Its unpair button, once confirmed, must clear both pairings and keep each meter's
 * crank position. The meters are changed before openPair, so the screens read the new values on
 * their first connection.
 */
package com.drabetec.pairtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.drabetec.utility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stages.BikePowerTypes.CrankPairing;
import stages.BikePowerTypes.CrankPosition;
import standin.PowerMeter;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class PairToolsActivityTest {

    /**
     * Returns a view's shown text; the cast fails if the id does not belong to a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothSidesSettingsAndUnpairsThem() throws Exception {
        final List<PowerMeter> m = PairActivityTest.meters(false);
        for (int i = 0; i < 2; i++) {
            // Index 1 - i picks the other meter, so meter 0 takes meter 1's ANT id and meter 1
            // takes meter 0's.
            m.get(i).pairedAntId = m.get(1 - i).antId;
            m.get(i).crankPairing = CrankPairing.DUO;
        }
        // Only the right meter's crank length changes; the left keeps the value the meter starts
        // with, which the tools screen shows as 172.5.
        m.get(1).crankLengthMm = 175;
        final Activity pair = PairActivityTest.openPair(m);
        assertTrue(pair.findViewById(R.id.pair_tool_tools_button).isEnabled());
        User.tap(pair, R.id.pair_tool_tools_button);
        final Activity tools = User.follow(pair);

        assertEquals("10001", text(tools, R.id.ant_id_l));
        assertEquals("4100001", text(tools, R.id.serial_number_l));
        assertEquals("172.5", text(tools, R.id.crank_length_l));
        assertEquals("10002", text(tools, R.id.paired_id_l));
        assertEquals("10002", text(tools, R.id.ant_id_r));
        assertEquals("4100002", text(tools, R.id.serial_number_r));
        assertEquals("175.0", text(tools, R.id.crank_length_r));
        assertEquals("10001", text(tools, R.id.paired_id_r));

        assertTrue(tools.findViewById(R.id.unpair_button).isEnabled());
        assertTrue(PairActivityTest.tapAndConfirm(tools, R.id.unpair_button).contains("Devices are no longer paired."));
        for (PowerMeter meter : m) {
            assertEquals(0, meter.pairedAntId);
            assertEquals(CrankPairing.SOLO, meter.crankPairing);
        }
        assertEquals(CrankPosition.LEFT, m.get(0).crankPosition);
        assertEquals(CrankPosition.RIGHT, m.get(1).crankPosition);
    }
}
