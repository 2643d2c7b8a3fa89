/*
 * Checks the byte codecs of three control points: the standard cycling power one, the
 * STAGES_CONTROL_POINT one and the CYC_POWER_METER_WAHOO_CONTROL_POINT one. Requests are compared
 * byte for byte with what the static encode helpers return. Replies go through Packet.create with
 * a characteristic Type, which picks the packet class the test casts to and reads. Multi-byte
 * values in these bytes are little-endian, so 172.5 mm appears as 0xBD 0x06 (1725 tenths) or 0x59
 * 0x01 (345 halves), depending on the field. A last test walks every Type to check UUID lookup and
 * which control points subscribe for replies.
 */
package com.prinonor.connector.packets;

import static com.prinonor.common.codecs.Bytes.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinonor.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTemperaturePacket;
import com.prinonor.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetCrankLengthPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartEnhancedSensorOffsetPacket;
import com.prinonor.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartSensorOffsetPacket;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket;
import com.prinonor.connector.packets.stages.StagesCTRLPTPacket.StagesControlPointResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stages.BikePowerTypes;

/**
 * Requests as the helpers encode them and replies as Packet.create decodes them from the
 * characteristic's bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPointPacketsTest {

    @Test
    public void cyclingPowerControlPointCrankLengthAndOffset() {
        // The set request is opcode 0x04 followed by the length in tenths of a millimetre: 172.5
        // gives 1725 = 0x06BD, sent low byte first.
        assertArrayEquals(bytes(0x04, 0xBD, 0x06), CPMCPSR_SetCrankLengthPacket.encodeRequest(172.5));
        assertArrayEquals(bytes(0x05), CPMCPSR_GetCrankLengthPacket.encodeRequest());
        // A reply starts with 0x20, then echoes the request opcode, then a result byte; 0x01 here
        // is the value for which success() gives true.
        assertTrue(((CPMCPSR_SetCrankLengthPacket) Packet.create(Type.CYC_POWER_METER_CONTROL_POINT, bytes(0x20, 0x04, 0x01))).success());

        // This length is two bytes in halves of a millimetre: 0x0159 = 345, and 345 / 2 = 172.5.
        // It reads as not legacy.
        final CPMCPSR_GetCrankLengthPacket halves = (CPMCPSR_GetCrankLengthPacket)
                Packet.create(Type.CYC_POWER_METER_CONTROL_POINT, bytes(0x20, 0x05, 0x01, 0x59, 0x01));
        assertEquals(172.5, halves.getCrankLengthMm(), 0);
        assertFalse(halves.getLegacy());
        // Here a 0x00 byte comes before 1725 tenths, and the reply decodes to the same 172.5 mm.
        final CPMCPSR_GetCrankLengthPacket legacy = (CPMCPSR_GetCrankLengthPacket)
                Packet.create(Type.CYC_POWER_METER_CONTROL_POINT, bytes(0x20, 0x05, 0x01, 0x00, 0xBD, 0x06));
        assertEquals(172.5, legacy.getCrankLengthMm(), 0);

        assertArrayEquals(bytes(0x0C), CPMCPSR_StartSensorOffsetPacket.encodeRequest());
        // The offset reply's two bytes 0xFFF6, read as signed 16 bits, give -10.
        final CPMCPSR_StartSensorOffsetPacket offset = (CPMCPSR_StartSensorOffsetPacket)
                Packet.create(Type.CYC_POWER_METER_CONTROL_POINT, bytes(0x20, 0x0C, 0x01, 0xF6, 0xFF));
        assertEquals(-10, offset.getTorqueOffset());
        // After the same signed offset come the company id 0x01BA = 442, then 0x03, then three
        // bytes 0x01E240 = 123456 of strain ticks.
        final CPMCPSR_StartEnhancedSensorOffsetPacket enhanced = (CPMCPSR_StartEnhancedSensorOffsetPacket)
                Packet.create(Type.CYC_POWER_METER_CONTROL_POINT, bytes(0x20, 0x10, 0x01, 0xF6, 0xFF, 0xBA, 0x01, 0x03, 0x40, 0xE2, 0x01));
        assertEquals(442, enhanced.getCompanyId());
        assertEquals(123456, enhanced.getStrainTicks());
        // A reply cut short is dropped rather than decoded with made-up bytes.
        assertNull(Packet.create(Type.CYC_POWER_METER_CONTROL_POINT, bytes(0x20, 0x0C, 0x01, 0xF6)));
    }

    @Test
    public void stagesControlPoint() {
        // This request carries two zero bytes before its opcode 0x06, then the length in halves
        // (345), unlike the tenths of the standard set request.
        assertArrayEquals(bytes(0x00, 0x00, 0x06, 0x59, 0x01), StagesCTRLPTPacket.encodeSetCrankLengthRequest(172.5));
        // The settings reply below also starts with 0x18 0xFF.
        assertArrayEquals(bytes(0x00, 0x00, 0x18, 0xFF), StagesCTRLPTPacket.encodeGetSettingsRequest());

        // With flags 0xFF every field is present, in this order. ANT id 0x3039 = 12345, then
        // 12346. Slope 0x7530 = 30000, / 20000 = 1.5. Temperature slope 0xFD80 = -640 signed, /
        // 3200 = -0.2. Then 345 halves, DAC 0x20, three single bytes for position, pairing and
        // bike type, and service version 3.
        final StagesCTRLPTPacket settings = (StagesCTRLPTPacket) Packet.create(Type.STAGES_CONTROL_POINT, bytes(0x18, 0xFF,
                0x39, 0x30, 0x3A, 0x30, 0x30, 0x75, 0x80, 0xFD, 0x59, 0x01, 0x20, 0x01, 0x00, 0x01, 0x03));
        assertEquals(12345, settings.getAntId());
        assertEquals(12346, settings.getPairedAntId());
        assertEquals(1.5, settings.getSlope(), 1e-9);
        assertEquals(-0.2, settings.getTempSlope(), 1e-9);
        assertEquals(172.5, settings.getCrankLength(), 0);
        assertEquals(0x20, settings.getDac());
        assertEquals(BikePowerTypes.CrankPosition.RIGHT, settings.getCrankPosition());
        assertEquals(BikePowerTypes.CrankPairing.SOLO, settings.getCrankPairing());
        assertEquals(BikePowerTypes.BikeTypeV3.V3_BIKE_TYPE_ROAD, settings.getBikeType());
        assertEquals(3, settings.getServiceVersion());

        // In the opcode 0x17 reply, 0xFF06 read as signed is -250, taken in hundredths as -2.5.
        final StagesCTRLPTPacket temperature = (StagesCTRLPTPacket) Packet.create(Type.STAGES_CONTROL_POINT, bytes(0x17, 0x06, 0xFF));
        assertEquals(-2.5, temperature.getTemperature(), 1e-9);
        // A set reply is the opcode followed by a result byte, and 0x01 maps to success.
        final StagesCTRLPTPacket setReply = (StagesCTRLPTPacket) Packet.create(Type.STAGES_CONTROL_POINT, bytes(0x06, 0x01));
        assertEquals(StagesControlPointResultCode.SCS_RESPONSE_SUCCESS, setReply.getResultCode());
    }

    @Test
    public void vendorPowerControlPoint() {
        // The set request is opcode 0x12 then 345 halves, with no leading bytes.
        assertArrayEquals(bytes(0x12, 0x59, 0x01), CPMCPWR_SetCrankLengthPacket.encodeRequest(172.5));
        // This helper's result is compared as a single value, not as a byte array like the other
        // encoders.
        assertEquals(0x08, CPMCPWR_ReadTemperaturePacket.encodeRequest());

        // These replies start 0x01, opcode, 0x01, 0x00. The payload here is a four-byte serial
        // 0x075BCD15 = 123456789 and a two-byte ANT id 0x3039 = 12345.
        final CPMCPWR_ReadDeviceInfoPacket info = (CPMCPWR_ReadDeviceInfoPacket) Packet.create(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
                bytes(0x01, 0x0A, 0x01, 0x00, 0x15, 0xCD, 0x5B, 0x07, 0x39, 0x30));
        assertEquals(123456789L, info.getSerialNumber());
        assertEquals(12345, info.getAntId());
        // A single signed byte 0xF6 gives -10 degrees.
        final CPMCPWR_ReadTemperaturePacket temperature = (CPMCPWR_ReadTemperaturePacket)
                Packet.create(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, bytes(0x01, 0x08, 0x01, 0x00, 0xF6));
        assertEquals(-10, temperature.getTemperature());
        assertTrue(((CPMCPWR_SetCrankLengthPacket) Packet.create(Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
                bytes(0x01, 0x12, 0x01, 0x00))).success());
    }

    @Test
    public void everyCharacteristicTypeHasOwnUuidAndAPacketRule() {
        for (Type type : Type.values()) {
            // Each type's UUID must map back to that same type, so no two types can share a UUID.
            assertEquals(type, Type.fromUuid(type.getUuid()));
            // The measurement type is left out. Every other type must take a one-byte value
            // without throwing, whatever Packet.create returns for it.
            if (type != Type.CYC_POWER_METER_MEASUREMENT) {
                Packet.create(type, bytes(0x00));
            }
        }
        // Replies of every control point the helpers write reach them.
        assertTrue(Type.CYC_POWER_METER_CONTROL_POINT.requiresIndicate());
        for (Type type : new Type[]{Type.CYC_POWER_METER_WAHOO_CONTROL_POINT, Type.FIRMWARE_CONTROL_POINT,
                Type.STAGES_CONTROL_POINT, Type.NORDIC_DFU_CONTROL_POINT, Type.WAHOO_CONNECTION_CONTROL_POINT}) {
            // Each listed control point must answer true even with a null argument.
            assertTrue(type.name(), type.requiresNotification(null));
        }
        // The debug characteristic is the case checked to answer false.
        assertFalse(Type.FIRMWARE_DEBUG.requiresNotification(null));
    }
}
