/*
 * Defines cycle motion enums. RiderPosition maps one-byte codes to its constants through a
 * SparseArray that a static block fills once.
 */
package com.prinonor.connector.capabilities;

import android.util.SparseArray;

public interface CycleMotion extends Capability {
    public enum CycleMotionType {
        INDOOR, OUTDOOR
    }
    
    public enum RiderPosition {
        @SuppressWarnings("unused")
        NOT_AVAILABLE((byte) 0x00), 
        @SuppressWarnings("unused")
        UNKNOWN((byte) 0x01), 
        SITTING((byte) 0x02), 
        STANDING((byte) 0x03),
        INVALID((byte) 0xFF);
        
        /**
         * Keys are the unsigned codes from getCode. The static block below fills the array after
         * all constants exist, and a duplicate code would overwrite the earlier entry.
         */
        private static final SparseArray<RiderPosition> CODE_LOOKUP = new SparseArray<RiderPosition>();
        static {
            for (RiderPosition position : RiderPosition.values()) {
                CODE_LOOKUP.put(position.getCode(), position);
            }
        }
        
        private final byte code;
        
        private RiderPosition(int code) {
            this.code = (byte)code;
        }
        
        private int getCode() {
            // The mask undoes sign extension. INVALID's stored byte reads as -1, and masking turns
            // it back into 255.
            return this.code & 0xFF;
        }
        
        /**
         * Codes are stored as unsigned values, so INVALID is stored under key 255.
         * SparseArray.get returns null for any unknown code.
         */
        public static RiderPosition fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
