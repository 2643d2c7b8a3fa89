package com.prinonor.connector.packets.cpm;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;

/**
 * Advertised capabilities of a cycling power device, one bit per feature:
 *
 * 0 bit: Pedal Power Balance Supported
 * 1 bit: Accumulated Torque Supported
 * 2 bit: Wheel Revolution Data Supported
 * 3 bit: Crank Revolution Data Supported
 * 4 bit: Extreme Magnitudes Supported
 * 5 bit: Extreme Angles Supported
 * 6 bit: Top and Bottom Dead Spot Angles Supported
 * 7 bit: Accumulated Energy Supported
 * 8 bit: Offset compensation indicator supported.
 * 9 bit: Offset compensation supported.
 * 10 bit:Measurement Characteristic Content Masking Supported
 * 11 bit:Multiple Sensor Locations
 * 12 bit:Crank Length Adjustment Supported
 * 13 bit:Chain Length Adjustment Supported
 * 14 bit:Chain Weight Adjustment Supported
 * 15 bit:Span Length Adjustment Supported
 * 16 bit:Sensor Measurement Context
 * 17 bit:Instantaneous Measurement Direction Supported
 * 18 bit:Factory Calibration Date Supported
 * 19 bit:Enhanced Offset Compensation Supported
 * 20 bit:Distributed System B1
 * 21 bit:Distributed System B2
 * 22-23 bit:Reserved
 */
public class CyclingPowerFeaturePacket extends Packet 
{
    public static final Logger L = new Logger("PowerFeaturePacket");

    /** The available CPM features with their bit indices */
    public enum PowerFeatures
    {
        PEDAL_POWER_BALANCE                         (0),
        ACCUMULATED_TORQUE                          (1),
        WHEEL_REVOLUTION_DATA                       (2),
        CRANK_REVOLUTION_DATA                       (3),
        EXTREME_MAGNITUDES                          (4),
        EXTREME_ANGLES                              (5),
        TOP_BOTTOM_DEAD_SPOT_ANGLES                 (6),
        ACCUMULATED_ENERGY                          (7),
        OFFSET_COMPENSATION_INDICATOR               (8),
        OFFSET_COMPENSATION                         (9),
        MEASUREMENT_CHARACTERISTIC_CONTENT_MASKING  (10),
        MULTIPLE_SENSOR_LOCATIONS                   (11),
        CRANK_LENGTH_ADJUSTMENT                     (12),
        CHAIN_LENGTH_ADJUSTMENT                     (13),
        CHAIN_WEIGHT_ADJUSTMENT                     (14),
        SPAN_LENGTH_ADJUSTMENT                      (15),
        SENSOR_MEASUREMENT_CONTEXT                  (16),
        INSTANTANEOUS_MEASUREMENT_DIRECTION         (17),
        FACTORY_CALIBRATION_DATE                    (18),
        ENHANCED_OFFSET_CALIBRATION                 (19),
        DISTRIBUTED_SYSTEM_B1                       (20),
        DISTRIBUTED_SYSTEM_B2                       (21),
        RESERVED                                    (22),
        /**
         * DISTRIBUTED_SYSTEM is declared after RESERVED, so it has no slot in featureBits.
         */
        DISTRIBUTED_SYSTEM                          (0xFF);

        /**
         * The index is not stored. featureBits is sized from RESERVED.ordinal(), so bits 0..21
         * must stay declared in bit order with RESERVED after them.
         */
        PowerFeatures(int idx){}
    }

    /** Raw data */
    private int featuresValue;
    /** Feature bit array (true means on for the capability) */
    public boolean[] featureBits = new boolean [PowerFeatures.RESERVED.ordinal ()];

    /**
     * data must hold at least four bytes. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public CyclingPowerFeaturePacket (byte[] data)
    {
        super(Type.CyclingPowerFeaturePacket );

        // Little-endian: data[0] supplies bits 0-7. For example, bytes 0x08, 0x00, 0x00, 0x00 give
        // 8, which sets only CRANK_REVOLUTION_DATA.
        int rawFeaturesValue    = (((data[3] & 0xFF) << 24 ) | ((data[2] & 0xFF) << 16 ) | ((data[1] & 0xFF) << 8 ));
                rawFeaturesValue |= (data[0] & 0xFF);
        featuresValue = rawFeaturesValue;

        // Only bits 0..21 are decoded, because the array length is RESERVED's ordinal (22). Higher
        // bits are ignored.
        for (int bitIndex = 0; bitIndex < featureBits.length; bitIndex++)
        {
            // The > 0 test holds for these bits because 1 << 21 is positive. Bit 31 would give a
            // negative result.
            featureBits[bitIndex] = (featuresValue & (1 << bitIndex)) > 0;
        }
    }
}
