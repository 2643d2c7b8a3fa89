package com.prinonor.common.codecs;

/** Byte arrays written as ints in tests, e.g. bytes(0x04, 0xBD, 0x06). */
public final class Bytes {

    private Bytes() {
    }

    public static byte[] bytes(int... values) {
        final byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
