package com.prinonor.connector.packets.cpm_csc.cpmm;

import com.prinonor.connector.capabilities.BikeTorque;
import com.prinonor.connector.packets.Packet;
import com.prinonor.connector.packets.cpm_csc.CrankRevsPacket;

/**
 * Base class of CPMM power packets.
 */
public abstract class CPMM_Packet extends Packet implements CrankRevsPacket {
    /**
     * This is the largest value of the 16-bit accumulated torque counter. The next value after it
     * wraps to 0.
     */
    public static final int ROLLOVER_ACCUMULATED_TORQUE = 65535; // 16-bits

    /**
     * CPMMS_Packet uses this constructor when decoding and the timestamped one when building a
     * packet locally.
     */
    public CPMM_Packet(Type type) {
        super(type);
    }

    public CPMM_Packet(Type type, long timestampMs) {
        super(type, timestampMs);
    }


    /**
     * CPMMS_Packet decodes power as a signed 16-bit value, so it can be negative.
     */
    abstract public int getPowerWatts();

    /** @return the accumulated torque in 1/32 Newton-meters */
    abstract public int getAccumulatedTorque_1_32Nm();

    /** @return the acquisition source of the accumulated torque */
    abstract public BikeTorque.TorqueSource getAccumulatedTorqueSource();

    /**
     * @return true if this packet carries a pedal power balance
     */
    abstract public boolean hasPedalPowerBalance();

    /**
     * @return the power balance side flag of this packet
     */
    abstract public boolean isPowerBalanceKnownLeft();

    /** @return the pedal power balance percentage */
    abstract public float getPedalPowerBalancePercent();

    /** @return true if this packet delivers accumulated torque data */
    abstract public boolean hasAccumulatedTorque();
}
