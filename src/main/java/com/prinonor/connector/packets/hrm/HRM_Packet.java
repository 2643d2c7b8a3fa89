/*
 * Builds a heart rate reading either from a raw byte array or from a value and timestamp supplied
 * directly. The raw form reads a flags byte first, then a heart rate of one or two bytes.
 */
package com.prinonor.connector.packets.hrm;

import com.prinonor.common.codecs.Decode;
import com.prinonor.connector.packets.Packet;

public class HRM_Packet extends Packet {
    private final static int HRM_FLAG_BYTE_OFFSET = 0;
    private final static int HRM_HEARTRATE_OFFSET = 1;

    /** Value read from the Heart Rate monitor */
    private final int heartrateBpm;

    public HRM_Packet(byte[] value) {
        super(Type.HRM_Packet);
        // Bit 0 of the flags byte chooses the width: flags 0x01 reads bytes 1 and 2 as one 16-bit
        // value, and flags 0x00 reads only byte 1.
        boolean is16bit = (value[HRM_FLAG_BYTE_OFFSET] & 0x01) > 0;
        int next = HRM_HEARTRATE_OFFSET;
        if (is16bit) {
            heartrateBpm = Decode.uint16(value[next++], value[next++]);
        }else {
            heartrateBpm = Decode.uint8(value[next++]);
        }
    }

    public HRM_Packet(int heartrateBpm, long timestamp) {
        super(Type.HRM_Packet, timestamp);
        this.heartrateBpm = heartrateBpm;
    }

    /**
     * Get the heartrate value read
     *
     * @return heartrate in BPM
     */
    public int getHeartrate() {
        return heartrateBpm;
    }

    @Override
    public String toString() {
        return "HRM_Packet [heartrateBpm=" + heartrateBpm + "]";
    }

}
