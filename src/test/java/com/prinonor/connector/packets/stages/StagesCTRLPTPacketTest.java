package com.prinonor.connector.packets.stages;

import static com.prinonor.common.codecs.Bytes.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stages.BikePowerTypes;

/** The scales of the values that the tools plus screen sets and reads back. */
@RunWith(RobolectricTestRunner.class)
public class StagesCTRLPTPacketTest {

    private static StagesCTRLPTPacket reply(int... values) {
        return (StagesCTRLPTPacket) Packet.create(Type.STAGES_CONTROL_POINT, bytes(values));
    }

    @Test
    public void settingsAreScaledBothWays() {
        // slope in 1/20000 rounded to nearest, hifi slope in 1/1e7 over 32 unsigned bits
        assertArrayEquals(bytes(0, 0, 0x02, 0xF7, 0x00), StagesCTRLPTPacket.encodeSetSlopeRequest(0.0123456));
        assertArrayEquals(bytes(0, 0, 0x0C, 0x40, 0xE2, 0x01, 0x00), StagesCTRLPTPacket.encodeSetHifiSlope(0.0123456));
        assertEquals(402.653184, reply(0x20, 0x00, 0x00, 0x00, 0xF0).getHifiSlope(), 1e-9);
        assertArrayEquals(bytes(0, 0, 0x03, 0xC0, 0xF9), StagesCTRLPTPacket.encodeSetTempSlopeRequest(-0.5));
        // settle time in steps of 50 ms, rounded down
        assertArrayEquals(bytes(0, 0, 0x09, 0x04), StagesCTRLPTPacket.encodeSetSettleTime(230));
        assertEquals(200, reply(0x1A, 0x04).getSettleTime());

        // only the fields that the flags name, in flag order; no service version byte reads as 0
        final StagesCTRLPTPacket some = reply(0x18, 0x11, 0x39, 0x30, 0x5E, 0x01);
        assertEquals("12345 175.0 0.0 0", some.getAntId() + " " + some.getCrankLength() + " " + some.getSlope() + " " + some.getServiceVersion());

        // calibrations answer with their result: the DAC settled on, the strain under load
        assertEquals(42, reply(0x23, 0x2A).getDac());
        assertEquals(2368, reply(0x24, 0x40, 0x09).getOffsetResponse());
    }

    /** Each crank model reads back as the one that was set. */
    @Test
    public void crankModelsReadBackAsSet() {
        for (BikePowerTypes.CrankModel model : BikePowerTypes.CrankModel.values()) {
            final byte[] set = StagesCTRLPTPacket.encodeSetCrankModel(model);
            assertEquals(model, reply(0x1F, set[3] & 0xFF, set[4] & 0xFF).getCrankModel());
        }
    }
}
