package com.prinonor.connector.packets.cpm_csc.cpmm;

import static com.prinonor.common.codecs.Bytes.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinonor.connector.capabilities.BikeTorque;
import com.prinonor.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cycling power measurements as Packet.create_CPMM_Packet decodes them: the flags say which
 * fields follow the power, in a fixed order.
 */
@RunWith(RobolectricTestRunner.class)
public class CPMMS_PacketTest {

    @Test
    public void fieldsFollowTheFlags() {
        final CPMM_Packet plain = Packet.create_CPMM_Packet(bytes(0x00, 0x00, 0x96, 0x00));
        assertEquals(150, plain.getPowerWatts());
        assertFalse(plain.hasCrankRevs());
        assertFalse(plain.hasPedalPowerBalance());

        // balance (left) + accumulated torque + crank revs + extreme forces + extreme angles +
        // top dead spot + accumulated energy
        final CPMMS_Packet all = (CPMMS_Packet) Packet.create_CPMM_Packet(bytes(0x67, 0x0B,
                0xF6, 0xFF,             // power -10 W
                101,                    // balance 50.5 %
                0x40, 0x00,             // accumulated torque 64/32 Nm
                0x0A, 0x00, 0x00, 0x1C, // 10 crank revs, event at 7168/1024 s
                0xC8, 0x00, 0x38, 0xFF, // force max 200 N, min -200 N
                0xB4, 0xA0, 0x05,       // angles: max 180, min 90
                0x2D, 0x00,             // top dead spot 45
                0x10, 0x00));           // 16 kJ
        assertEquals(-10, all.getPowerWatts());
        assertTrue(all.hasPedalPowerBalance());
        assertTrue(all.isPowerBalanceKnownLeft());
        assertEquals(50.5f, all.getPedalPowerBalancePercent(), 0);
        assertEquals(64, all.getAccumulatedTorque_1_32Nm());
        assertEquals(BikeTorque.TorqueSource.CRANK, all.getAccumulatedTorqueSource());
        assertEquals(10, all.getCrankRevs());
        assertEquals(7168, all.getCrankRevsTicks());
        assertEquals(200, all.getExtremeForceMagnitudeMaxNewtons());
        assertEquals(-200, all.getExtremeForceMagnitudeMinNewtons());
        assertEquals(180, all.getExtremeAngleMaxDegrees());
        assertEquals(90, all.getExtremeAngleMinDegrees());
        assertEquals(45, all.getDeadSpotAngleTopDegrees());
        assertFalse(all.hasDeadSpotAngleBottom());
        assertEquals(16, all.getAccumulatedEnergyKilojoules());

        assertNull(Packet.create_CPMM_Packet(new byte[0]));
    }
}
