/*
 * Defines a capability that reports accumulated Torque, the TimePeriod it covers and a
 * TorqueSource of crank, wheel or unknown, in a timestamped Data block. Listeners receive each
 * block, and getBikeTorqueData returns one.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.datatypes.Torque;

public interface BikeTorque extends Capability {

    public enum TorqueSource {CRANK, UNKNOWN, WHEEL}
        
    public class Data extends Capability.Data {

        private final Torque accumulatedTorque;
        private final TorqueSource accumulatedTorqueSource;
        private final TimePeriod accumulatedTorquePeriod;
        
        /**
         * Parameters come as torque, period, source, which differs from the order the fields are
         * declared in. Callers should follow this signature, not the field list.
         */
        public Data(TimeInstant ts, Torque accumulatedTorque, 
                TimePeriod accumulatedTorquePeriod, TorqueSource accumulatedTorqueSource) {
            super(ts);
            this.accumulatedTorque = accumulatedTorque;
            this.accumulatedTorqueSource = accumulatedTorqueSource;
            this.accumulatedTorquePeriod = accumulatedTorquePeriod;
        }

        public Torque getAccumulatedTorque() {
            return accumulatedTorque;
        }

        public TimePeriod getAccumulatedTorquePeriod() {
            return accumulatedTorquePeriod;
        }
        
        public TorqueSource getAccumulatedTorqueSource() {
            return accumulatedTorqueSource;
        }

        @Override
        public String toString() {
            // Prints the torque and its source but not the period or the timestamp.
            return "Data [accumulatedTorque=" + accumulatedTorque + ", accumulatedTorqueSource="
                    + accumulatedTorqueSource + "]";
        }
    }
    
    public interface Listener {
        void onBikeTorqueData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikeTorqueData();
}
