/*
 * Derives per-pedal power from the balance Data. The stored balance percent is taken as the left
 * share and its complement to 100 as the right share, each applied to the total power. Listeners
 * registered with addListener receive each block, and getBikePedalPowerContributionData returns
 * one.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Power;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.Work;

public interface BikePedalPowerContribution extends Capability {
    public class Data extends BikePedalPowerBalance.Data {
        
        /**
         * The single percentage passed here becomes the inherited balance field and is the only
         * per-pedal input.
         */
        public Data(TimeInstant ts, Power pwr, Work accumWork, long deviceTimeMs, float pedalPowerContribution) {
            super(ts, pwr, accumWork, deviceTimeMs, pedalPowerContribution);
        }

        public Power getLeftPedalPowerContribution() {
            // For example, 250 W at 40 percent gives 250*40/100 = 100 W left. getPower must not be
            // null here.
            return Power.fromWatts(getPower().asWatts()*(double)getPedalPowerBalancePercent()/100.0);
        }

        public float getLeftPedalPowerContributionPercent() {
            return getPedalPowerBalancePercent();
        }
        
        public Power getRightPedalPowerContribution() {
            // With the same 250 W at 40 percent, this gives 250*60/100 = 150 W right, so left plus
            // right equals the total.
            return Power.fromWatts(getPower().asWatts()*(100.0-getPedalPowerBalancePercent())/100.0);
        }

        public float getRightPedalPowerContributionPercent() {
            // Returns 60 for a stored 40. No clamping is applied, so a balance above 100 yields a
            // negative right share.
            return 100-getPedalPowerBalancePercent();
        }

        @Override
        public String toString() {
            return "BikePedalPowerContribution.Data [left=" + getLeftPedalPowerContribution() + " " 
                    + getLeftPedalPowerContributionPercent() + "% right=" + getRightPedalPowerContribution() + " "
                    + getRightPedalPowerContributionPercent() + " % pwr=" 
                    + getPower() + "  " + getTime() + "]";
        }
    }
    
    public interface Listener {
        void onBikePedalPowerContributionData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
   
    public Data getBikePedalPowerContributionData();
}
