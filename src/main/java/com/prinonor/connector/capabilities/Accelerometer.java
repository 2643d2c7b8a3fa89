/*
 * Defines an accelerometer capability. Each timestamped Data block holds two three-axis
 * acceleration arrays, one with gravity and one without, plus a nanosecond time. Listeners
 * registered with addListener receive each block, and getAccelerometerData returns one.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimeInstant;

import java.util.Arrays;

public interface Accelerometer extends Capability {
    public static class Data extends Capability.Data {
        /**
         * Indexes 0, 1 and 2 hold X, Y and Z. The constructor keeps the array reference it is
         * given, so later changes to that array show through the getters.
         */
        private final float[] accel;
        private final float[] accel_nogravity;
        private final long timeNs;
  
        public Data(TimeInstant ts, float[] accel, float[] accel_nogravity, long timeNs) {
            super(ts);
            this.accel = accel;
            this.accel_nogravity = accel_nogravity;
            this.timeNs = timeNs;
        }

        /**
         * The flag picks the array: true reads accel, false reads accel_nogravity. Both arrays
         * need at least three elements, or the axis getters throw ArrayIndexOutOfBoundsException.
         */
        public float getAccelerationX(boolean gravity) {
            return(gravity?accel[0]:accel_nogravity[0]);
        }

        public float getAccelerationY(boolean gravity) {
            return(gravity?accel[1]:accel_nogravity[1]);
        }

        public float getAccelerationZ(boolean gravity) {
            return(gravity?accel[2]:accel_nogravity[2]);
        }

        public long getTimeNs() {
            return(timeNs);
        }
        @Override
        public String toString() {
            // Prints only the with-gravity array and timeNs.
            return "Accelerometer.Data [" + Arrays.toString(accel)
                + ", timeNs=" + timeNs
                + "]";
        }
    }
    
    public interface Listener {
        void onAccelerometerData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getAccelerometerData();
}
