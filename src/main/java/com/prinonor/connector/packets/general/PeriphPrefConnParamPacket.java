/*
 * Holds four 16-bit connection parameters, either passed to the constructor or read by decode,
 * which converts the two interval values from units of 1.25 ms into milliseconds. Failures while
 * decoding are logged and give null instead of throwing.
 */
package com.prinonor.connector.packets.general;

import com.prinonor.common.codecs.Decoder;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.packets.Packet;

public class PeriphPrefConnParamPacket extends Packet {

    private static final Logger L = new Logger(PeriphPrefConnParamPacket.class.getSimpleName());

    
    private final float minConnIntervalMs;
    private final float maxConnIntervalMs;
    private final int   slaveLat;
    private final int   timeoutMutliplier;
    
    public PeriphPrefConnParamPacket(float minConnIntervalMs, float maxConnIntervalMs,
            int slaveLat, int timeoutMutliplier) {
        super(Type.PeriphPrefConnParamPacket);
        this.minConnIntervalMs   = minConnIntervalMs;
        this.maxConnIntervalMs   = maxConnIntervalMs;
        this.slaveLat            = slaveLat;
        this.timeoutMutliplier   = timeoutMutliplier;
    }
    
    /**
     * Reads min interval, max interval, latency and timeout multiplier in that order; changing the
     * order shifts every later field.
     */
    public static PeriphPrefConnParamPacket decode(Decoder dec) {
        
        try {
            
            // Float math keeps fractional milliseconds: a raw 6 gives 7.5 ms and a raw 80 gives
            // 100.0 ms.
            float minConnIntervalMs = dec.uint16()*1.25f;
            float maxConnIntervalMs = dec.uint16()*1.25f;
            int slaveLat = dec.uint16();
            // Stored raw with no unit conversion, unlike the two intervals.
            int timeoutMutliplier = dec.uint16();
            
            return new PeriphPrefConnParamPacket(minConnIntervalMs, maxConnIntervalMs, slaveLat, timeoutMutliplier);

        } catch (Exception e) {
            // Any exception thrown while reading ends here, so callers must check for a null
            // result.
            L.e("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public float getMinConnIntervalMs() {
        return minConnIntervalMs;
    }

    public float getMaxConnIntervalMs() {
        return maxConnIntervalMs;
    }

    public int getSlaveLat() {
        return slaveLat;
    }

    public int getTimeoutMutliplier() {
        return timeoutMutliplier;
    }
    
    @Override
    public String toString() {
        return "PeriphPrefConnParamPacket [minConnIntervalMs=" + minConnIntervalMs + ", maxConnIntervalMs=" + maxConnIntervalMs + ", slaveLat=" + slaveLat
                + ", timeoutMutliplier=" + timeoutMutliplier + "]";
    }

}
