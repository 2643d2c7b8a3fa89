/*
 * Tests of the byte codecs. Decoder reads little-endian values from a cursor over a byte array,
 * and the Decode and Encode static methods convert single values.
 */
package com.prinonor.common.codecs;

import static com.prinonor.common.codecs.Bytes.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.Test;

public class CodecsTest {

    @Test
    public void decoderReadsLittleEndianValuesInOrder() {
        // Traced in order: 0xFF read as 255, then 0xFE as -2, 0x34 0x12 as 0x1234, 0x18 0xFC as
        // 0xFC18 = -1000, 0x01 0x02 0x03 as 0x030201, and 0x78 0x56 0x34 0xF2 as 0xF2345678. Then
        // 0x01 is read as true, leaving "hi".
        final Decoder dec = new Decoder(bytes(0xFF, 0xFE, 0x34, 0x12, 0x18, 0xFC, 0x01, 0x02, 0x03,
                0x78, 0x56, 0x34, 0xF2, 0x01, 'h', 'i'));
        // first() does not advance the cursor, since the next uint8 reads the same 0xFF.
        assertEquals(0xFF, dec.first() & 0xFF);
        assertEquals(255, dec.uint8());
        assertEquals(-2, dec.sint8());
        assertEquals(0x1234, dec.uint16());
        assertEquals(-1000, dec.sint16());
        assertEquals(0x030201, dec.uint24());
        // uint32 returns a long, so 0xF2345678 stays positive.
        assertEquals(0xF2345678L, dec.uint32());
        assertTrue(dec.bool());
        assertEquals(2, dec.remaining());
        assertEquals("hi", dec.utf8());
        assertEquals(0, dec.remaining());
    }

    @Test
    public void copyRemainingLeavesCursorAndReadPastEndThrows() {
        final Decoder dec = new Decoder(bytes(0x01, 0x0A, 0x0B));
        dec.uint8();
        // copyRemaining does not advance the cursor, since two bytes still remain afterwards.
        assertArrayEquals(bytes(0x0A, 0x0B), dec.copyRemaining());
        assertEquals(2, dec.remaining());
        try {
            dec.uint24();
            fail("read past end");
        } catch (IndexOutOfBoundsException expected) {
            // A read that runs past the end consumes nothing, and the cursor stays where it was.
            assertEquals(2, dec.remaining());
        }
        // The two remaining bytes still decode as 0x0B0A after the failed read.
        assertEquals(0x0B0A, dec.uint16());
        try {
            dec.uint8();
            fail("read past end");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void decodeAndEncodeStatics() {
        assertEquals(200, Decode.uint8((byte) 200));
        assertEquals(0xFFFE, Decode.uint16((byte) 0xFE, (byte) 0xFF));
        assertEquals(-2, Decode.sint16((byte) 0xFE, (byte) 0xFF));
        // Four 0xFF bytes give 4294967295 as a long, with no sign.
        assertEquals(4294967295L, Decode.uint32((byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF));

        final byte[] uuid = Encode.uuid(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"));
        // The UUID comes out with its 16 bytes reversed, least significant byte first.
        assertArrayEquals(bytes(0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA, 0x99, 0x88,
                0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00), uuid);
    }
}
