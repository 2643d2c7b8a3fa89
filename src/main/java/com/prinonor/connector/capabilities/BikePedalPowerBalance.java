/*
 * Extends BikePower.Data with a pedal power balance percentage. Each block therefore carries
 * power, accumulated work and device time plus the balance. Listeners receive each block, and
 * getBikePedalPowerBalanceData returns one.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Power;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.Work;

public interface BikePedalPowerBalance extends Capability {
    public class Data extends BikePower.Data {
        
        /**
         * Stored as a float percent with no range check. BikePedalPowerContribution reads it as
         * the left share on a 0 to 100 scale.
         */
        private final float pedalPowerBalancePercent;

        public Data(TimeInstant ts, Power pwr, Work accumWork, long deviceTimeMs, float pedalPowerBalancePercent) {
            super(ts, pwr, accumWork, deviceTimeMs);
            this.pedalPowerBalancePercent = pedalPowerBalancePercent;
        }

        public float getPedalPowerBalancePercent() {
            return pedalPowerBalancePercent;
        }
        
        @Override
        public String toString() {
            // Omits accumulated work and device time, which remain available through the inherited
            // getters.
            return "BikePedalPowerBalance.Data [pedalPowerBalancePercent=" + pedalPowerBalancePercent + ", pwr=" + getPower() + ", getTime()="
                    + getTime() + "]";
        }
    }
    
    public interface Listener {
        void onBikePedalPowerBalanceData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
   
    public Data getBikePedalPowerBalanceData();
}
