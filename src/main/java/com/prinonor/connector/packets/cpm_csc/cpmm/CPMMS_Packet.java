/*
 * Holds one standard CPMM power reading: power in watts plus optional pedal-balance, torque,
 * crank, force, angle, dead-spot and energy fields. The decoding constructor reads a 16-bit flag
 * word, then signed power, then each optional field in a fixed order only when its flag is set,
 * leaving absent fields at zero or null. The other constructor starts with power only, and the
 * chainable setters switch each field on together with its values. Optional fields sit in one
 * object that getters and setters lock on; power is final and read without the lock.
 */
package com.prinonor.connector.packets.cpm_csc.cpmm;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.connector.capabilities.BikeTorque;

/**
 * Standard CPMM power packet; the optional fields present are announced by a bitfield at the start of the packet.
 */
public class CPMMS_Packet extends CPMM_Packet {

    /**
     * Largest value of the 16-bit accumulated-energy field read by the decoder.
     */
    public static final int ROLLOVER_ACCUMULATED_ENERGY = 65535; // 16-bits

    /**
     * Keeps every optional field with its presence flag; getters and setters synchronize on the
     * single instance so a flag and its values change together.
     */
    private static class MustLock {
        boolean hasPedalPowerBalance;

        /**
         * Decoded as the raw byte halved, so it moves in half-percent steps.
         */
        float pedalPowerBalancePercent;

        /**
         * Taken from flag bit 0x02 whether or not a balance is present.
         */
        boolean pedalPowerBalanceKnownLeft;


        boolean hasAccumulatedTorque;

        /**
         * Kept to 16 bits by the setter, matching the 16-bit decoded field.
         */
        int accumulatedTorque_1_32Nm;

        /**
         * CRANK when decoded, null when absent, caller's choice when set.
         */
        BikeTorque.TorqueSource accumulatedTorqueSource;


        boolean hasCrankRevs;

        int crankRevs;

        /** divide by 1024 to get seconds */
        int crankRevsTicks_1_1024Sec;


        boolean hasExtremeForceMagnitudes;

        int extremeForceMagnitudeMaxNewtons;

        int extremeForceMagnitudeMinNewtons;


        boolean hasExtremeTorqueMagnitudes;

        /**
         * Decoded as a signed 16-bit value divided by 32.
         */
        double extremeTorqueMagnitudeMaxNm;

        double extremeTorqueMagnitudeMinNm;


        boolean hasExtremeAngles;

        /** decoded from the low 12 bits of the packed 24-bit angles */
        int extremeAngleMaxDegrees;

        /** decoded from the high 12 bits of the packed 24-bit angles */
        int extremeAngleMinDegrees;


        boolean hasDeadSpotAngleTop;
        
        int deadSpotAngleTopDegrees;


        boolean hasDeadSpotAngleBottom;
        
        int deadSpotAngleBottomDegrees;


        boolean hasAccumulatedEnergy;

        int accumulatedEnergyKilojoules;
    }

    /**
     * Final so it can serve as the monitor for every synchronized block.
     */
    private final MustLock ML = new MustLock();


    /**
     * Final and set in each constructor, so it needs no lock.
     */
    private final int mPowerWatts;


    /**
     * Only power is present at first; the MustLock flags default to false until a setter is
     * called.
     */
    public CPMMS_Packet(long timestampMs, int powerWatts) {
        super(Type.CPMM_StandardPacket, timestampMs);
        mPowerWatts = powerWatts;
    }

    public CPMMS_Packet(Decoder decoder) {
        super(Type.CPMM_StandardPacket);

        // bitfield at the beginning of the packet indicates which optional data fields exist
        int bitfield = decoder.uint16();

        ML.hasPedalPowerBalance = (bitfield & 0x01) > 0;
        // Bit 0x02 is a side flag, not a presence flag, so it adds no bytes to the packet.
        ML.pedalPowerBalanceKnownLeft = (bitfield & 0x02) > 0;
        ML.hasAccumulatedTorque = (bitfield & 0x04) > 0;
        // bits 0x08 and 0x10 are not used

        ML.hasCrankRevs = (bitfield & 0x20) > 0;
        // Each of these flags decides whether its field's bytes follow below.
        ML.hasExtremeForceMagnitudes = (bitfield & 0x40) > 0;
        ML.hasExtremeTorqueMagnitudes = (bitfield & 0x80) > 0;

        ML.hasExtremeAngles = (bitfield & 0x100) > 0;
        ML.hasDeadSpotAngleTop = (bitfield & 0x200) > 0;
        ML.hasDeadSpotAngleBottom = (bitfield & 0x400) > 0;
        ML.hasAccumulatedEnergy = (bitfield & 0x800) > 0;

        // Power comes straight after the flag word and is always present.
        mPowerWatts = decoder.sint16();

        // The blocks below must keep this order: each reads only when its flag is set, so the byte
        // offset of every later field depends on the flags before it.
        if (ML.hasPedalPowerBalance) {
            // Example: raw 101 gives 50.5 percent.
            ML.pedalPowerBalancePercent = decoder.uint8() / 2f;
        } else {
            ML.pedalPowerBalancePercent = 0f;
        }

        if (ML.hasAccumulatedTorque) {
            ML.accumulatedTorque_1_32Nm = decoder.uint16();
            // Torque decoded from this packet is always attributed to the crank.
            ML.accumulatedTorqueSource = BikeTorque.TorqueSource.CRANK;
        } else {
            ML.accumulatedTorque_1_32Nm = 0;
            ML.accumulatedTorqueSource = null;
        }

        // Revolution count first, then its time in 1/1024 second ticks.
        if (ML.hasCrankRevs) {
            ML.crankRevs = decoder.uint16();
            ML.crankRevsTicks_1_1024Sec = decoder.uint16();
        } else {
            ML.crankRevs = 0;
            ML.crankRevsTicks_1_1024Sec = 0;
        }

        if (ML.hasExtremeForceMagnitudes) {
            ML.extremeForceMagnitudeMaxNewtons = decoder.sint16();
            ML.extremeForceMagnitudeMinNewtons = decoder.sint16();
        } else {
            ML.extremeForceMagnitudeMaxNewtons = 0;
            ML.extremeForceMagnitudeMinNewtons = 0;
        }

        if (ML.hasExtremeTorqueMagnitudes) {
            // Example: raw -64 gives -2.0 Nm.
            ML.extremeTorqueMagnitudeMaxNm = decoder.sint16() / 32d;
            ML.extremeTorqueMagnitudeMinNm = decoder.sint16() / 32d;
        } else {
            ML.extremeTorqueMagnitudeMaxNm = 0d;
            ML.extremeTorqueMagnitudeMinNm = 0d;
        }

        if (ML.hasExtremeAngles) {
            // Example: 0x02D05A gives a maximum of 0x05A, 90 degrees, and a minimum of 0x02D, 45
            // degrees.
            long angles = decoder.uint24();
            ML.extremeAngleMaxDegrees = (int) (0x0FFF & angles);
            ML.extremeAngleMinDegrees = (int) (angles >> 12);
        } else {
            ML.extremeAngleMaxDegrees = 0;
            ML.extremeAngleMinDegrees = 0;
        }

        if (ML.hasDeadSpotAngleTop) {
            ML.deadSpotAngleTopDegrees = decoder.uint16();
        } else {
            ML.deadSpotAngleTopDegrees = 0;
        }

        if (ML.hasDeadSpotAngleBottom) {
            ML.deadSpotAngleBottomDegrees = decoder.uint16();
        } else {
            ML.deadSpotAngleBottomDegrees = 0;
        }

        // Energy is the last optional field in the packet.
        if (ML.hasAccumulatedEnergy) {
            ML.accumulatedEnergyKilojoules = decoder.uint16();
        } else {
            ML.accumulatedEnergyKilojoules = 0;
        }
    }

    /**
     * @return the accumulated energy in kilojoules
     */
    public int getAccumulatedEnergyKilojoules() {
        // Getters take the lock so a reader on another thread sees values a setter wrote together
        // with their flag.
        synchronized (ML) {
            return ML.accumulatedEnergyKilojoules;
        }
    }

    /**
     * @return the accumulated torque in 1/32 Newton-meters
     */
    @Override
    public int getAccumulatedTorque_1_32Nm() {
        synchronized (ML) {
            return ML.accumulatedTorque_1_32Nm;
        }
    }

    /**
     * Returns null when the packet carries no accumulated torque.
     */
    @Override
    public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
        synchronized (ML) {
            return ML.accumulatedTorqueSource;
        }
    }

    /**
     * @return the crank revolution count
     */
    @Override
    public int getCrankRevs() {
        synchronized (ML) {
            return ML.crankRevs;
        }
    }

    /**
     * @return crank revolution ticks where 1024 ticks equals one second
     */
    @Override
    public int getCrankRevsTicks() {
        synchronized (ML) {
            return ML.crankRevsTicks_1_1024Sec;
        }
    }

    /**
     * @return the bottom dead spot angle in degrees
     */
    public int getDeadSpotAngleBottomDegrees() {
        synchronized (ML) {
            return ML.deadSpotAngleBottomDegrees;
        }
    }

    /**
     * @return the top dead spot angle in degrees
     */
    public int getDeadSpotAngleTopDegrees() {
        synchronized (ML) {
            return ML.deadSpotAngleTopDegrees;
        }
    }

    /**
     * @return the maximum angle observed for Force Application in Degrees
     */
    public int getExtremeAngleMaxDegrees() {
        synchronized (ML) {
            return ML.extremeAngleMaxDegrees;
        }
    }

    /**
     * @return the minimum angle observed for Force Application in Degrees
     */
    public int getExtremeAngleMinDegrees() {
        synchronized (ML) {
            return ML.extremeAngleMinDegrees;
        }
    }

    /**
     * @return the maximum force magnitude in Newtons
     */
    public int getExtremeForceMagnitudeMaxNewtons() {
        synchronized (ML) {
            return ML.extremeForceMagnitudeMaxNewtons;
        }
    }

    /**
     * @return the minimum force magnitude in Newtons
     */
    public int getExtremeForceMagnitudeMinNewtons() {
        synchronized (ML) {
            return ML.extremeForceMagnitudeMinNewtons;
        }
    }

    /**
     * @return the maximum torque magnitude in Newton-Meters
     */
    public double getExtremeTorqueMagnitudeMaxNm() {
        synchronized (ML) {
            return ML.extremeTorqueMagnitudeMaxNm;
        }
    }

    /**
     * @return the minimum torque magnitude in Newton-Meters
     */
    public double getExtremeTorqueMagnitudeMinNm() {
        synchronized (ML) {
            return ML.extremeTorqueMagnitudeMinNm;
        }
    }

    /**
     * @return the power in watts
     */
    @Override
    public int getPowerWatts() {
        // No lock needed because the value is final.
        return mPowerWatts;
    }

    /**
     * @return the pedal power balance percentage
     */
    @Override
    public float getPedalPowerBalancePercent() {
        synchronized (ML) {
            return ML.pedalPowerBalancePercent;
        }
    }

    public boolean hasAccumulatedEnergy() {
        synchronized (ML) {
            return ML.hasAccumulatedEnergy;
        }
    }

    @Override
    public boolean hasAccumulatedTorque() {
        synchronized (ML) {
            return ML.hasAccumulatedTorque;
        }
    }

    @Override
    public boolean hasCrankRevs() {
        synchronized (ML) {
            return ML.hasCrankRevs;
        }
    }

    public boolean hasDeadSpotAngleBottom() {
        synchronized (ML) {
            return ML.hasDeadSpotAngleBottom;
        }
    }

    public boolean hasDeadSpotAngleTop() {
        synchronized (ML) {
            return ML.hasDeadSpotAngleTop;
        }
    }

    public boolean hasExtremeAngles() {
        synchronized (ML) {
            return ML.hasExtremeAngles;
        }
    }

    public boolean hasExtremeForceMagnitudes() {
        synchronized (ML) {
            return ML.hasExtremeForceMagnitudes;
        }
    }

    public boolean hasExtremeTorqueMagnitudes() {
        synchronized (ML) {
            return ML.hasExtremeTorqueMagnitudes;
        }
    }

    /**
     * @return true if this packet carries a pedal power balance
     */
    @Override
    public boolean hasPedalPowerBalance() {
        synchronized (ML) {
            return ML.hasPedalPowerBalance;
        }
    }

    /**
     * @return the power balance side flag of this packet
     */
    @Override
    public boolean isPowerBalanceKnownLeft() {
        synchronized (ML) {
            return ML.pedalPowerBalanceKnownLeft;
        }
    }

    /**
     * Each setter marks its field present and stores the values under the lock, then returns this
     * so calls can be chained after the timestamp constructor.
     */
    public CPMMS_Packet setAccumulatedEnergy(int accumulatedEnergyKilojoules) {
        synchronized (ML) {
            ML.hasAccumulatedEnergy = true;
            ML.accumulatedEnergyKilojoules = accumulatedEnergyKilojoules;
            return this;
        }
    }

    public CPMMS_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm, BikeTorque.TorqueSource accumulatedTorqueSource) {
        synchronized (ML) {
            ML.hasAccumulatedTorque = true;
            // Masked to 16 bits like the decoded counter, so 65541 becomes 5.
            ML.accumulatedTorque_1_32Nm = accumulatedTorque_1_32Nm & 0xFFFF;
            ML.accumulatedTorqueSource = accumulatedTorqueSource;
            return this;
        }
    }

    public CPMMS_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
        synchronized (ML) {
            ML.hasCrankRevs = true;
            // Stored as given; unlike torque these values are not masked.
            ML.crankRevs = crankRevs;
            ML.crankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
            return this;
        }
    }

    public CPMMS_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
        synchronized (ML) {
            ML.hasDeadSpotAngleBottom = true;
            ML.deadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
            return this;
        }
    }

    public CPMMS_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
        synchronized (ML) {
            ML.hasDeadSpotAngleTop = true;
            ML.deadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
            return this;
        }
    }

    /**
     * Stored as whole degrees; the 12-bit split applies only when decoding.
     */
    public CPMMS_Packet setExtremeAngles(int extremeAngleMaxDegrees, int extremeAngleMinDegrees) {
        synchronized (ML) {
            ML.hasExtremeAngles = true;
            ML.extremeAngleMaxDegrees = extremeAngleMaxDegrees;
            ML.extremeAngleMinDegrees = extremeAngleMinDegrees;
            return this;
        }
    }

    public CPMMS_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxNewtons, int extremeForceMagnitudeMinNewtons) {
        synchronized (ML) {
            ML.hasExtremeForceMagnitudes = true;
            ML.extremeForceMagnitudeMaxNewtons = extremeForceMagnitudeMaxNewtons;
            ML.extremeForceMagnitudeMinNewtons = extremeForceMagnitudeMinNewtons;
            return this;
        }
    }

    public CPMMS_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm, double extremeTorqueMagnitudeMinNm) {
        synchronized (ML) {
            ML.hasExtremeTorqueMagnitudes = true;
            ML.extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
            ML.extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
            return this;
        }
    }

    /**
     * Sets the pedal power balance.
     * 
     * @param pedalPowerBalanceKnownLeft
     *            the power balance side flag
     * @param pedalPowerBalancePercent
     *            the pedal power balance percentage
     */
    public CPMMS_Packet setPedalPowerBalance(boolean pedalPowerBalanceKnownLeft, float pedalPowerBalancePercent) {
        synchronized (ML) {
            ML.hasPedalPowerBalance = true;
            ML.pedalPowerBalanceKnownLeft = pedalPowerBalanceKnownLeft;
            // Stored as given in percent, not halved as in decoding.
            ML.pedalPowerBalancePercent = pedalPowerBalancePercent;
            return this;
        }
    }

    @Override
    public String toString() {
        // Only power is printed; optional fields are left out.
        return "CPMMS_Packet [pwr=" + mPowerWatts + "]";
    }

    @Override
    public int getCrankRevsTickRolloverMs() {
        // The 16-bit tick counter at 1024 ticks per second wraps after 65536 / 1024 = 64 seconds.
        return 64000;
    }

    @Override
    public int getCrankRevsTicksPerSecond() {
        // Matches the 1/1024 second unit of the decoded crank tick field.
        return 1024;
    }
}
