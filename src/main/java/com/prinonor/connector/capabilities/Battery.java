/*
 * Defines a battery capability whose timestamped Data pairs a coarse BatteryLevel category with an
 * integer percentage. Listeners receive each block, getBatteryData returns one, and
 * sendReadBatteryData is the request method, reporting its outcome as a boolean.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimeInstant;

public interface Battery extends Capability {
    public enum BatteryLevel {CRITICAL, LOW, GOOD, UNKNOWN};
    
    public class Data extends Capability.Data {
        private final BatteryLevel batteryLevel;
        private final int percentLevel;
        
        /**
         * The level and the percentage are stored independently. Nothing checks that they agree or
         * that the percentage stays within any range.
         */
        public Data(TimeInstant ts, BatteryLevel batteryLevel, int percentLevel) {
            super(ts);
            this.batteryLevel=batteryLevel;
            this.percentLevel=percentLevel;
        }

        public BatteryLevel getBatteryLevel() {
            return(batteryLevel);
        }
        
        public int getPercentLevel() {
            return(percentLevel);
        }

        @Override
        public String toString() {
            // Leaves percentLevel and the timestamp out of the text.
            return "Data [batteryLevel=" + batteryLevel + "]";
        }
    }
    
    public interface Listener {
        void onBatteryData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBatteryData();
    public boolean sendReadBatteryData(); 
}
