/*
 * Formats bytes as uppercase hex, parses colon-separated MAC address strings into six bytes, and
 * decodes unsigned little-endian integers of one to four bytes.
 */
package com.prinonor.connector.util;

public class Convert {

    public static String byteToHexString(byte v) {
        // With a byte argument %X prints the unsigned value, so (byte) -1 gives "FF" and 10 gives
        // "0A".
        return String.format("%02X", v);
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, "", ",");
    }

    /**
     * prefix and suffix wrap every byte, so the two-argument form turns {10, -1} into "0A,FF,"
     * with a trailing comma; an empty array gives "" and a null array gives "null".
     */
    public static String bytesToHexString(byte[] bytes, String prefix, String suffix) {
        if (bytes != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(prefix);
                sb.append(byteToHexString(b));
                sb.append(suffix);
            }

            return sb.toString();
        }
        return "null";
    }

    /**
     * Converts a MAC Address string representation (format
     * "XX:XX:XX:XX:XX:XX" with XX in HEX) to a byte[] array EXPECTS IT TO BE IN
     * BIG-ENDIAN ORDER !!!
     */
    public static byte[] macAddressToBytes(String deviceAddress) {
        // Only the first six tokens are read. Fewer than six throws ArrayIndexOutOfBoundsException
        // and a non-hex token throws NumberFormatException; byteValue keeps the low eight bits, so
        // "FF" becomes -1.
        String[] tokens = deviceAddress.split(":");
        final int SIZE = 6;
        byte[] bytes = new byte[SIZE];
        for (int i = 0; i < SIZE; ++i) {
            int nextByte = Integer.parseInt(tokens[i], 16);
            bytes[i] = Integer.valueOf(nextByte).byteValue();
        }
        return bytes;
    }

    /*
     * Decoding utility routines
     * (data is decoded from little endian format; values
     * are treated as unsigned)
     */
    @Deprecated
    public static int decode1Byte(byte b) {
        return b & 0xFF;
    }

    @Deprecated
    public static int decode2Bytes(byte b0, byte b1) {
        // Masking with 0xFF drops sign extension; b0 is the low byte, so (0x34, 0x12) gives
        // 0x1234.
        int i0 = (b0 & 0xFF);
        int i1 = (b1 & 0xFF);
        return (i0 << 0) | (i1 << 8);
    }

    @Deprecated
    public static long decode3Bytes(byte b0, byte b1, byte b2) {
        long i0 = (b0 & 0xFF);
        long i1 = (b1 & 0xFF);
        long i2 = (b2 & 0xFF);
        return (i0 << 0) | (i1 << 8) | (i2 << 16);
    }

    @Deprecated
    public static long decode4Bytes(byte b0, byte b1, byte b2, byte b3) {
        // Built in long so the top byte cannot make the result negative: (0, 0, 0, 0xFF) gives
        // 4278190080.
        long i0 = (b0 & 0xFF);
        long i1 = (b1 & 0xFF);
        long i2 = (b2 & 0xFF);
        long i3 = (b3 & 0xFF);
        return (i0 << 0) | (i1 << 8) | (i2 << 16) | (i3 << 24);
    }
}
