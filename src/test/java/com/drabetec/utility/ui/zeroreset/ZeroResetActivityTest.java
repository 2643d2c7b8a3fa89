/*
 * Robolectric tests of the zero reset screen, opened from the details screen of one meter.
 * Calibration runs as the screen opens. When the meter fails it, a failure dialog shows, and its
 * positive button tries again. The second test wraps the meter's power control point handler to
 * record each request's opcode before passing the request on. shown flattens a widget's text to
 * single-space-separated words for comparison.
 */
package com.drabetec.utility.ui.zeroreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.drabetec.utility.R;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartEnhancedSensorOffsetPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet.CPMCPS_OpCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Phone;
import standin.PowerMeter;
import standin.Start;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class ZeroResetActivityTest {

    private static Activity openZeroReset(PowerMeter meter) throws Exception {
        final Activity details = User.connect(Start.launch(), meter.name);
        User.tap(details, R.id.ddf_zero_reset);
        return User.follow(details);
    }

    /** What a widget shows, its lines joined by spaces. */
    private static String shown(Activity activity, int widgetId) {
        // trim and the whitespace collapse turn multi-line text such as "Strain ticks\n123" into
        // "Strain ticks 123".
        return Start.screen(activity.findViewById(widgetId)).trim().replaceAll("\\s+", " ");
    }

    @Test
    public void failedZeroOffsetRetriesThenShowsTicksAndTemperatureInCelsiusOrFahrenheit() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        meter.temperatureC = 21;
        meter.calibrationFails = true;
        final Activity zero = openZeroReset(meter);

        // The dialog is already showing on open, because the first calibration attempt failed.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(zero.getString(R.string.dialog_failure_message), shadowOf(dialog).getMessage());
        // A failed attempt leaves the meter's zero offset at 0.
        assertEquals(0, meter.lastZeroOffset);
        // The failure flag is cleared before the retry, so the retry succeeds.
        meter.calibrationFails = false;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerMeter.idle();

        assertEquals("Calibration successful", ShadowToast.getTextOfLatestToast());
        // On success, the meter's zero offset equals its strain ticks.
        assertEquals(meter.strainTicks, meter.lastZeroOffset);
        assertEquals("Strain ticks " + meter.strainTicks, shown(zero, R.id.zr_strain_ticks));
        assertEquals("Temperature 21 CELSIUS", shown(zero, R.id.zr_temperature));
        // a tap anywhere on the screen switches the units: 21 °C is 69.8 °F
        ((View) zero.findViewById(R.id.connection_status).getParent()).performClick();
        // The converted value is shown as a whole number, so 69.8 displays as 70.
        assertEquals("Temperature 70 FAHRENHEIT", shown(zero, R.id.zr_temperature));
    }

    /** A meter without enhanced offset compensation gets the standard one; the ADC fault has its own message. */
    @Test
    public void standardCalibrationWithoutEnhancedFeatureAndAdcFaultMessage() throws Exception {
        Phone.start(true);
        final PowerMeter meter = PowerMeter.start(1).get(0);
        // Clears bit 19 (mask 1 << 19 = 0x80000) of the features, which is the one this test
        // treats as enhanced offset compensation.
        meter.powerFeatures &= ~(1 << 19);
        // A CopyOnWriteArrayList can be added to while the test reads it.
        final List<Integer> ops = new CopyOnWriteArrayList<>();
        // The original handler is kept so the wrapper can still forward to it and the meter
        // answers as usual.
        final PowerMeter.WriteHandler controlPoint = meter.handler(Type.CYC_POWER_METER_CONTROL_POINT);
        meter.handle(Type.CYC_POWER_METER_CONTROL_POINT, (m, request) -> {
            // The first byte of each request is stored unsigned as the opcode.
            ops.add(request[0] & 0xFF);
            controlPoint.onWrite(m, request);
        });
        final Activity zero = openZeroReset(meter);

        // ops.toString() is the failure message, so a failed assertion shows every recorded
        // opcode.
        assertTrue(ops.toString(), ops.contains((int) CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode()));
        assertTrue(ops.toString(), !ops.contains((int) CPMCPS_OpCode.START_ENHANCED_SENSOR_OFFSET_COMPENSATION.getCode()));
        assertEquals("Calibration successful", ShadowToast.getTextOfLatestToast());
        assertEquals(meter.strainTicks, meter.lastZeroOffset);

        final ZeroResetFragment fragment = (ZeroResetFragment) zero.getFragmentManager().getFragments().get(0);
        // Calls the fragment directly with the ADC error code to get its own message, without
        // having a meter report that error.
        fragment.showFailureDialog(0, CPMCPSR_StartEnhancedSensorOffsetPacket.CPMCPSR_ADC_ERROR);
        assertEquals(zero.getString(R.string.dialog_adc_failure_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
