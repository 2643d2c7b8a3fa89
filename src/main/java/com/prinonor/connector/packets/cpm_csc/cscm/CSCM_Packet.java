/*
 * Decodes a flags byte and, when crank data is present, a 16-bit cumulative crank revolution count
 * and a 16-bit event time in 1/1024 s ticks, exposing them through CrankRevsPacket. Missing crank
 * data is held as null and reported by the getters as -1. A second constructor builds the packet
 * directly from values and a timestamp.
 */
package com.prinonor.connector.packets.cpm_csc.cscm;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm_csc.CrankRevsPacket;

public class CSCM_Packet extends Packet implements CrankRevsPacket {
    /**
     * Null when the decoded packet carried no crank data; hasCrankRevs reports this.
     */
    private final Integer mCrankRevs;
    private final Integer mCrankRevsTicks_1_1024Sec;

    public CSCM_Packet(long timestamp, Integer crankRevs, Integer crankRevsTicks_1_1024Sec) {
        super(Type.CSCM_Packet, timestamp);
        mCrankRevs = crankRevs;
        mCrankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
    }

    public CSCM_Packet(final Decoder bin) {
        super(Type.CSCM_Packet);
        final int flags = bin.uint8();

        // Flag bit 0x02 marks crank data. When it is clear, no further bytes are read and both
        // fields stay null. Wheel data (flag bit 0x01: 32-bit revolutions and 16-bit event time)
        // comes before crank data and is skipped.
        if ((flags & 0x02) > 0) {
            if ((flags & 0x01) > 0) {
                bin.uint16();
                bin.uint16();
                bin.uint16();
            }
            mCrankRevs = bin.uint16();
            mCrankRevsTicks_1_1024Sec = bin.uint16();
        }
        else {
            mCrankRevs = null;
            mCrankRevsTicks_1_1024Sec = null;
        }
    }

    @Override
    public int getCrankRevs() {
        // Masking keeps only the low 16 bits, so a value passed to the value constructor outside
        // 0..65535 is folded into that range, e.g. 65537 gives 1.
        if(mCrankRevs != null)
            return mCrankRevs.intValue() & 0xFFFF;
        else
            return -1;
    }

    @Override
    public int getCrankRevsTicks() {
        // Unlike getCrankRevs, no 16-bit mask is applied here.
        if(mCrankRevsTicks_1_1024Sec != null)
            return mCrankRevsTicks_1_1024Sec.intValue();
        else
            return -1;
    }

    @Override
    public boolean hasCrankRevs() {
        return mCrankRevs != null;
    }

    @Override
    public String toString() {
        return "CSCM_Packet [crankRevs=" + mCrankRevs + ", crankRevsTicks_1_1024Sec=" + mCrankRevsTicks_1_1024Sec
                + "]";
    }

    /**
     * A 16-bit tick counter at 1024 ticks per second wraps after 65536 / 1024 = 64 s, which is
     * 64000 ms.
     */
    @Override
    public int getCrankRevsTickRolloverMs() {
        return 64000;
    }

    @Override
    public int getCrankRevsTicksPerSecond() {
        return 1024;
    }

}
