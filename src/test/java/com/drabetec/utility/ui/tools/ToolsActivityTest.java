package com.drabetec.utility.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.drabetec.utility.R;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket.StagesControlPointOpCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stages.BikePowerTypes;
import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    private static Activity openTools(Activity details) throws Exception {
        User.tap(details, R.id.ddf_tools);
        return User.follow(details);
    }

    /**
     * The meter answers GET_SETTINGS a moment later, as over the air. Answered at once, the
     * control-point chain that the reply starts (each reply asks for the next) runs ahead of the
     * replies that the screen asked for before it, and the screen shows whichever comes last.
     */
    private static void answerSettingsLater(PowerMeter meter) {
        final PowerMeter.WriteHandler stages = meter.handler(Type.STAGES_CONTROL_POINT);
        final Handler main = new Handler(Looper.getMainLooper());
        meter.handle(Type.STAGES_CONTROL_POINT, (m, request) -> {
            if (request[2] == StagesControlPointOpCode.GET_SETTINGS.getCode()) {
                main.post(() -> stages.onWrite(m, request));
            } else {
                stages.onWrite(m, request);
            }
        });
    }

    private static List<String> texts(Activity activity, int... ids) {
        final String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) activity.findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }

    @Test
    public void toolsShowTheSettingsAndSetCrankLengthOrientationGyroAndUnpair() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        // a left crank paired with a right one: unpair is offered
        meter.crankPairing = BikePowerTypes.CrankPairing.DUO;
        meter.pairedAntId = 10002;
        meter.deviceCapabilities = BikePowerTypes.CrankType.STAGES_CRANK_TYPE_LEFT_PEDAL.val << BikePowerTypes.crankTypePos
                | BikePowerTypes.BikeType.STAGES_BIKE_TYPE_ROAD.val;
        answerSettingsLater(meter);
        final Activity details = User.connect(Start.launch(), meter.name);
        Activity tools = openTools(details);

        assertEquals(Arrays.asList("4100001", "10001", "172.5", "0.10000", "-0.20000", "32", "A", "1"), texts(tools,
                R.id.tools_serial_number, R.id.tools_network_id, R.id.tools_crank_length, R.id.tools_slope,
                R.id.tools_temp_slope, R.id.tools_dpot, R.id.tools_calibration_type, R.id.tools_orientation));
        assertTrue(texts(tools, R.id.tools_device_type).get(0).startsWith("ROAD"));
        assertTrue(((Switch) tools.findViewById(R.id.tools_gyro_switch)).isChecked());

        // four long swipes to the left bring out the crank length and orientation controls
        final View screen = (View) tools.findViewById(R.id.tools_serial_number).getParent();
        for (int i = 0; i < 4; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 100, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 100, 0));
        }
        assertEquals(View.VISIBLE, tools.findViewById(R.id.set_crank_length).getVisibility());
        ((Spinner) tools.findViewById(R.id.crank_length_spinner)).setSelection(7); // 177.5
        PowerMeter.idle();
        User.tap(tools, R.id.set_crank_length);
        assertEquals(177.5, meter.crankLengthMm, 0);
        assertEquals("Crank length successfully updated", ShadowToast.getTextOfLatestToast());
        ((Spinner) tools.findViewById(R.id.orientation_spinner)).setSelection(4); // 5
        PowerMeter.idle();
        User.tap(tools, R.id.set_orientation_button);
        assertEquals(5, meter.crankOrientation);

        User.tap(tools, R.id.tools_gyro_switch);
        assertFalse(meter.gyroEnabled);
        User.tap(tools, R.id.tools_gyro_switch);
        assertTrue(meter.gyroEnabled);

        User.tap(tools, R.id.tools_unpair_button);
        assertEquals(BikePowerTypes.CrankPairing.SOLO, meter.crankPairing);
        assertEquals(0, meter.pairedAntId);
        assertEquals(View.INVISIBLE, tools.findViewById(R.id.tools_unpair_button).getVisibility());

        // opened again, the tools read back from the meter what was set
        tools.finish();
        tools = openTools(details);
        assertEquals(Arrays.asList("177.5", "5"), texts(tools, R.id.tools_crank_length, R.id.tools_orientation));
        assertEquals(View.INVISIBLE, tools.findViewById(R.id.tools_unpair_button).getVisibility());
    }

    /** Calibration type from the nonlinear values: A none, C the Ultegra set (with its tolerances), B any other. */
    @Test
    public void calibrationTypeFollowsTheNonlinearValues() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        final Activity tools = openTools(User.connect(Start.launch(), meter.name));
        // threshold in g, adjust up and down in 1/10000, as the meter reports them
        final int[][] values = {{0, 10000, 10000}, {2950, 10145, 9925}, {3050, 10155, 9915}, {3051, 10150, 9920},
                {3000, 10144, 9920}, {3000, 10150, 9926}, {0, 10000, 10001}};
        final StringBuilder types = new StringBuilder();
        for (int[] v : values) {
            meter.notifyValue(Type.STAGES_CONTROL_POINT, new byte[]{0x1E, (byte) v[0], (byte) (v[0] >> 8),
                    (byte) v[1], (byte) (v[1] >> 8), (byte) v[2], (byte) (v[2] >> 8)});
            PowerMeter.idle();
            types.append(texts(tools, R.id.tools_calibration_type).get(0));
        }
        assertEquals("ACCBBBB", types.toString());
    }
}
