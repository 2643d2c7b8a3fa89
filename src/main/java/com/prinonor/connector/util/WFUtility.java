package com.prinonor.connector.util;

public class WFUtility {

    /**
     * The low 16 bits as an unsigned value: 0x12345 gives 0x2345 and -1 gives 0xFFFF.
     */
    public static int USHORT(int value) {
        return value & 0xFFFF;
    }
}
