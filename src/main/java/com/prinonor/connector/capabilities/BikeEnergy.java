/*
 * Defines a capability that reports accumulated Energy together with the TimePeriod it was
 * accumulated over, in a timestamped Data block. The block is delivered to listeners and returned
 * by getBikeEnergyData.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Energy;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;

public interface BikeEnergy extends Capability {
    public class Data extends Capability.Data {
        
        private final Energy accumulatedEnergy;
        /**
         * Gives the span that accumulatedEnergy covers. Energy divided by this period would be
         * mean power, but no method here computes it.
         */
        private final TimePeriod accumulatedEnergyPeriod;
        
        public Data(TimeInstant ts, Energy accumulatedEnergy, TimePeriod accumulatedEnergyPeriod) {
            super(ts);
            this.accumulatedEnergy=accumulatedEnergy;
            this.accumulatedEnergyPeriod=accumulatedEnergyPeriod;
        }

        public Energy getAccumulatedEnergy() {
            return accumulatedEnergy;
        }

        public TimePeriod getAccumulatedEnergyPeriod() {
            return accumulatedEnergyPeriod;
        }

        @Override
        public String toString() {
            // Prints only the energy, not the period or the timestamp.
            return "BikeEnergy.Data [accumulatedEnergy=" + accumulatedEnergy + "]";
        }
    }
    
    public interface Listener {
        void onBikeEnergyData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikeEnergyData();
}
