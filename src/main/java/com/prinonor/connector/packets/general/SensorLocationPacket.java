/*
 * Decodes a one-byte sensor location code into the nested enum and wraps it in a packet. Codes
 * with no matching constant are logged and give null, as do exceptions thrown while reading. The
 * enum's lookup table is built and checked for duplicate codes once, at class load.
 */
package com.prinonor.connector.packets.general;

import android.util.SparseArray;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;

public class SensorLocationPacket extends Packet {

    private static final Logger L = new Logger(SensorLocationPacket.class.getSimpleName());
    
    /**
     * Never null when built by decode, which constructs a packet only after the lookup succeeds;
     * the public constructor accepts any value.
     */
    private final SensorLocation sensorLocation;

    public SensorLocationPacket(SensorLocation sensorLocation) {
        super(Type.SensorLocationPacket);
        this.sensorLocation = sensorLocation;
    }

    public SensorLocation getSensorLocation() {
        return sensorLocation;
    }

    @Override
    public String toString() {
        return "SensorLocationPacket [" + sensorLocation + "]";
    }
    
    public static SensorLocationPacket decode(Decoder dec)
    {
        try {
            
            // Read as unsigned, so the value lies in 0 to 255, though only 0 to 14 have constants.
            int sensorLocationCode = dec.uint8();
            SensorLocation sensorLocation = SensorLocationPacket.SensorLocation.fromCode(sensorLocationCode);
            
            // For example code 14 yields CHEST, while 15 falls through to the error log and a null
            // return.
            if(sensorLocation != null)
                return new SensorLocationPacket(sensorLocation);
            
            L.e("decode invalid sensorLocationCode", sensorLocationCode);
            return null;

        } catch (Exception e) {
            L.e("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public enum SensorLocation {
        CHAINSTAY(11),
        CHEST(14),
        FRONT_HUB(9),
        FRONT_WHEEL(4),
        HIP(3),
        IN_SHOE(2),
        LEFT_CRANK(5),
        LEFT_PEDAL(7),
        OTHER(0),
        REAR_DROPOUT(10),
        REAR_HUB(13),
        REAR_WHEEL(12),
        RIGHT_CRANK(6),
        RIGHT_PEDAL(8),
        TOP_OF_SHOE(1);

        /**
         * Cached result of values(), so callers avoid the new array that each values() call
         * allocates.
         */
        public static final SensorLocation[] VALUES = SensorLocation.values();
        private static SparseArray<SensorLocation> CODE_LOOKUP;
        static {
            CODE_LOOKUP = new SparseArray<SensorLocationPacket.SensorLocation>();
            for (SensorLocation c : SensorLocation.values()) {
                // A repeated code fails class initialisation with an AssertionError rather than
                // letting one constant silently shadow another.
                if (CODE_LOOKUP.indexOfKey(c.code) >= 0)
                    throw new AssertionError("Non unique code " + c.code);
                CODE_LOOKUP.put(c.code, c);
            }
        }
        private final int code;

        private SensorLocation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static SensorLocation fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
