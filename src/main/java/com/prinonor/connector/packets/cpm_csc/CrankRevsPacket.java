/*
 * Contract for packets that may carry a cumulative crank revolution count together with its
 * event-time tick data.
 */
package com.prinonor.connector.packets.cpm_csc;

public interface CrankRevsPacket
{
    /**
     * 65535 is the largest value an unsigned 16-bit counter can hold.
     */
    int ROLLOVER_CRANK_REVS = 65535;

    boolean hasCrankRevs();

    int getCrankRevs();

    int getCrankRevsTicks();

    int getCrankRevsTicksPerSecond();

    int getCrankRevsTickRolloverMs();
}
