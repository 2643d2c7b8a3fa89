package com.prinonor.common.codecs;

import com.prinonor.connector.util.Convert;

/**
 * Decodes single values from bytes given least significant first. Signed values are two's
 * complement.
 */
public class Decode {

    public static int uint8(byte b) {
        return Convert.decode1Byte(b);
    }

    public static int uint16(byte lo, byte hi) {
        return Convert.decode2Bytes(lo, hi);
    }

    public static int sint16(byte lo, byte hi) {
        return (short) Convert.decode2Bytes(lo, hi);
    }

    public static long uint24(byte b0, byte b1, byte b2) {
        return Convert.decode3Bytes(b0, b1, b2);
    }

    public static long uint32(byte b0, byte b1, byte b2, byte b3) {
        return Convert.decode4Bytes(b0, b1, b2, b3);
    }
}
