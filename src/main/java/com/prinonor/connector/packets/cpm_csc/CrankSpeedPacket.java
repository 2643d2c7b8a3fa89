/*
 * Immutable packet holding a crank cadence in revolutions per minute, stamped with the time passed
 * to the Packet base class.
 */
package com.prinonor.connector.packets.cpm_csc;

import com.prinonor.connector.packets.Packet;

/** Crank speed packet, in revolutions per minute. */
public class CrankSpeedPacket extends Packet
{
    private final double crankSpeedRpm;

    public CrankSpeedPacket(long time, double crankSpeedRpm)
    {
        // The caller supplies the timestamp, so packets derived from earlier samples can keep
        // their measurement time.
        super(Type.CrankSpeedPacket, time);
        this.crankSpeedRpm = crankSpeedRpm;
    }

    public double getCrankSpeedRpm()
    {
        return crankSpeedRpm;
    }

    @Override
    public String toString()
    {
        return "CrankSpeedPacket [" + crankSpeedRpm + "rpm]";
    }
}
