/*
 * Parses a text firmware image with two address blocks and pulls packets one at a time, checking
 * each packet's bytes, the empty packet at the end and the byte count, then shows that malformed
 * texts parse to null.
 */
package com.prinonor.connector.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packets FCP_HelperGen2 sends for a firmware image.
 */
@RunWith(RobolectricTestRunner.class)
public class WBCodeImageTest {

    /**
     * Fills a 20-byte buffer and trims it to the length encodeNextPacket returns; a zero length
     * means no packets remain.
     */
    private static byte[] next(WBCodeImage image, int sequence) {
        final byte[] buffer = new byte[20];
        return Arrays.copyOf(buffer, image.encodeNextPacket(buffer, (byte) sequence));
    }

    @Test
    public void blocksAreSentAsStartDataAndEndPackets() {
        final StringBuilder text = new StringBuilder("@0100\n");
        for (int i = 0; i < 20; i++) {
            text.append(String.format("%02X ", i));
        }
        final WBCodeImage image = WBCodeImage.parse(text.append("\n@F000\nAA BB\nq\n").toString());
        // 22 bytes: 20 in the block at 0100 and 2 in the block at F000.
        assertEquals(22, image.length());

        // Start packet: the block address 0x0100 appears low byte first.
        assertArrayEquals(new byte[]{0x04, 0x00, 0x01, 0x00, 0x00}, next(image, 0));
        // The first data packet is full: two header bytes and the first 18 block bytes, so the
        // last two, 18 and 19, follow in the next.
        final byte[] data = next(image, 0);
        assertEquals(20, data.length);
        assertArrayEquals(new byte[]{0x05, 0x00, 0x00, 0x01}, Arrays.copyOf(data, 4));
        assertArrayEquals(new byte[]{0x05, 0x01, 18, 19}, next(image, 1));
        // The end packet carries the block's byte count, 20, low byte first.
        assertArrayEquals(new byte[]{0x06, 20, 0x00}, next(image, 2));
        assertArrayEquals(new byte[]{0x04, 0x00, (byte) 0xF0, 0x00, 0x00}, next(image, 2));
        assertArrayEquals(new byte[]{0x05, 0x02, (byte) 0xAA, (byte) 0xBB}, next(image, 2));
        assertArrayEquals(new byte[]{0x06, 2, 0x00}, next(image, 3));
        assertEquals(0, next(image, 3).length);
        assertEquals(22, image.getBytesSent());

        // Each of these malformed texts parses to null.
        assertNull(WBCodeImage.parse("AA BB q"));
        assertNull(WBCodeImage.parse("@0100 AA BB"));
        assertNull(WBCodeImage.parse("@0100 AX q"));
    }
}
