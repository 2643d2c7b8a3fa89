/*
 * Defines a capability that reports two Angle values, a top and a bottom dead spot, in a
 * timestamped Data block. Listeners registered with addListener receive each block, and
 * getBikeDeadSpotAnglesData returns one on demand.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Angle;
import com.prinonor.common.datatypes.TimeInstant;

public interface BikeDeadSpotAngles extends Capability {
        
    public class Data extends Capability.Data {
        private final Angle topDeadSpotAngle;
        private final Angle bottomDeadSpotAngle;
        
        /**
         * Both angles are stored exactly as passed, null included, and nothing checks how they
         * relate to each other.
         */
        public Data(TimeInstant ts, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
            super(ts);
            this.topDeadSpotAngle = topDeadSpotAngle;
            this.bottomDeadSpotAngle = bottomDeadSpotAngle;
        }

        public Angle getTopDeadSpotAngle() {
            return topDeadSpotAngle;
        }

        public Angle getBottomDeadSpotAngle() {
            return bottomDeadSpotAngle;
        }

        @Override
        public String toString() {
            // Prints both angles but not the timestamp.
            return "Data [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle=" + bottomDeadSpotAngle
                    + "]";
        }
    }
    
    public interface Listener {
        void onBikeDeadSpotAnglesData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
   
    public Data getBikeDeadSpotAnglesData();
}
