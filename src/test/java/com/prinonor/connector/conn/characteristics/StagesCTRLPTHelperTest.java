/*
 * Feeds two control point packets straight into StagesCTRLPTHelper and checks that the listener
 * hears them as a last zero offset and as a reply to setting the crank orientation, in packet
 * order.
 */
package com.prinonor.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;

import com.prinonor.connector.capabilities.StagesCTRLPT;
import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket.StagesControlPointOpCode;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket.StagesControlPointResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StagesCTRLPTHelperTest {

    /** The last zero offset (the zero offset screen's read) and the orientation set reply reach the listeners. */
    @Test
    public void lastZeroOffsetAndOrientationRepliesReachTheListeners() {
        // The first constructor argument is null; only processPacket and the listener are
        // exercised.
        final StagesCTRLPTHelper helper = new StagesCTRLPTHelper(null, Type.STAGES_CONTROL_POINT);
        // Values and codes from both callbacks go into one list so their order is checked too.
        final List<Object> heard = new ArrayList<>();
        helper.addListener(new StagesCTRLPT.Listener() {
            @Override
            public void onLastZeroOffset(int value) {
                heard.add(value);
            }

            @Override
            public void onSetValueResponse(StagesControlPointOpCode opCode, StagesControlPointResultCode resultCode) {
                heard.add(opCode);
                heard.add(resultCode);
            }
        });
        // Heard as 812, which is 0x2C plus 0x03 times 256, the low byte first.
        helper.processPacket(Packet.create(Type.STAGES_CONTROL_POINT, new byte[]{0x1D, 0x2C, 0x03}));
        helper.processPacket(Packet.create(Type.STAGES_CONTROL_POINT, new byte[]{0x0D, 0x01}));
        // The listener runs within processPacket, as this assertion follows with no looper run.
        assertEquals(Arrays.asList(812, StagesControlPointOpCode.SET_CRANK_ORIENTATION,
                StagesControlPointResultCode.SCS_RESPONSE_SUCCESS), heard);
    }
}
