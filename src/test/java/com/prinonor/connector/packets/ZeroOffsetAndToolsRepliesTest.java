package com.prinonor.connector.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadCalibrationPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartEnhancedSensorOffsetPacket;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stages.BikePowerTypes;
import stages.DeviceCapabilities;

/** Replies the zero offset and tools screens show, decoded as Packet.create does. */
@RunWith(RobolectricTestRunner.class)
public class ZeroOffsetAndToolsRepliesTest {

    private static Packet reply(Type type, int... values) {
        final byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return Packet.create(type, b);
    }

    /** Left/right strain ticks, -1 where a reply carries none (the screen then shows one value). */
    private static String ticks(int... values) {
        final CPMCPSR_StartEnhancedSensorOffsetPacket p =
                (CPMCPSR_StartEnhancedSensorOffsetPacket) reply(Type.CYC_POWER_METER_CONTROL_POINT, values);
        return p.getStrainTicks() + " " + p.getLeftStrainTicks() + " " + p.getRightStrainTicks();
    }

    @Test
    public void enhancedOffsetRepliesByProtocol() {
        // success, protocol 2 (one reading) and 4 (left and right)
        assertEquals("812 -1 -1", ticks(0x20, 0x10, 0x01, 0x0C, 0x00, 0xBA, 0x01, 0x02, 0x2C, 0x03));
        assertEquals("0 812 790", ticks(0x20, 0x10, 0x01, 0x0C, 0x00, 0xBA, 0x01, 0x04, 0x2C, 0x03, 0x16, 0x03));
        // failure with the maker's detail, protocol 1 (the fault, here the ADC's) and 2 (left and right)
        assertEquals("-1 " + CPMCPSR_StartEnhancedSensorOffsetPacket.CPMCPSR_ADC_ERROR + " 0",
                ticks(0x20, 0x10, 0x04, 0xFF, 0xBA, 0x01, 0x01, 0x21));
        assertEquals("-1 32 33", ticks(0x20, 0x10, 0x04, 0xFF, 0xBA, 0x01, 0x02, 0x20, 0x21));
        // failure without detail
        assertEquals("-1 -1 -1", ticks(0x20, 0x10, 0x04, 0x01));
    }

    @Test
    public void toolsValuesInTheirUnits() {
        // vendor calibration: slope in 2e-6, temperature slope in 1/1000 (signed), dpot
        final CPMCPWR_ReadCalibrationPacket calibration = (CPMCPWR_ReadCalibrationPacket)
                reply(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, 0x01, 0x09, 0x01, 0x00, 0x50, 0xC3, 0x38, 0xFF, 0x20);
        assertEquals(0.1, calibration.getStrainGaugeSlope(), 1e-12);
        assertEquals(-0.2, calibration.getTemperatureSlope(), 1e-12);
        assertEquals(32, calibration.getDpot());
        // Stages nonlinear values: threshold in g, adjustments in 1/10000
        final StagesCTRLPTPacket nonlinear = (StagesCTRLPTPacket)
                reply(Type.STAGES_CONTROL_POINT, 0x1E, 0xB8, 0x0B, 0xA6, 0x27, 0xC0, 0x26);
        assertEquals(3.0, nonlinear.getThresholdKg(), 1e-12);
        assertEquals(1.015, nonlinear.getAdjustUp(), 1e-12);
        assertEquals(0.992, nonlinear.getAdjustDown(), 1e-12);
        // Stages serial number: little-endian over as many bytes as come
        assertEquals(4100001L, ((StagesCTRLPTPacket) reply(Type.STAGES_CONTROL_POINT, 0x19, 0xA1, 0x8F, 0x3E)).getSerialNumber());
    }

    /** Device capabilities: a bike code with no name keeps its bits, and a refused read still decodes. */
    @Test
    public void deviceCapabilitiesOfAnyBikeCode() {
        final DeviceCapabilities unnamed = ((CPMCPWR_ReadDeviceCapabilitiesPacket)
                reply(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, 0x01, 0x0C, 0x01, 0x01, 0x19, 0x00)).getDeviceCapabilities();
        assertNull(unnamed.bikeType);
        assertEquals(BikePowerTypes.CrankType.STAGES_CRANK_TYPE_LEFT_PEDAL, unnamed.crankType);
        assertEquals(0x19, unnamed.getAsInt());
        assertFalse(((CPMCPWR_ReadDeviceCapabilitiesPacket) reply(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, 0x01, 0x0C, 0x03)).success());
    }
}
