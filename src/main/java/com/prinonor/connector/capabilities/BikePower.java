/*
 * Defines the bike power capability: a timestamped Data block holding instantaneous Power,
 * accumulated Work and a device time in milliseconds, which BikePedalPowerBalance.Data extends.
 * Listeners receive each block, and getBikePowerData returns one.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Power;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.Work;

public interface BikePower extends Capability {

    public class Data extends Capability.Data {
        private final Power power;
        private final Work accumWork;
        private final long deviceTimeMs;
        
        public Data(TimeInstant ts, Power pwr, Work accumWork, long deviceTimeMs) {
            super(ts);
            this.power=pwr;
            this.accumWork=accumWork;
            this.deviceTimeMs=deviceTimeMs;
        }
        
        /**
         * Returns the same field as getPower, so the two names are interchangeable.
         */
        public Power getInstantaneousPower() {
            return power;
        }

        public Power getPower() {
            return power;
        }

        @Override
        public String toString() {
            return "Data [power=" + power + ", accumWork=" + accumWork + ", getTime()=" + getTime() + "]";
        }

        public Work getAccumulatedWork() {
            return accumWork;
        }

        /**
         * This device time is separate from the TimeInstant timestamp kept by Capability.Data.
         */
        public long getDeviceTimeMs() {
            return deviceTimeMs;
        }
    }
    
    public interface Listener {
        void onBikePowerData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikePowerData();
}
