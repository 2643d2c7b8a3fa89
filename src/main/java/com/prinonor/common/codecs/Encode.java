package com.prinonor.common.codecs;

import java.util.UUID;

/**
 * Encodes values in the byte order the radio uses, least significant byte first.
 */
public class Encode {

    /**
     * The 16 bytes of the UUID, least significant first, as Bluetooth LE sends 128-bit UUIDs.
     */
    public static byte[] uuid(UUID uuid) {
        byte[] out = new byte[16];
        long lsb = uuid.getLeastSignificantBits();
        long msb = uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (lsb >>> (8 * i));
            out[8 + i] = (byte) (msb >>> (8 * i));
        }
        return out;
    }
}
