/*
 * Defines a capability that carries six extreme values in one timestamped Data block: a maximum
 * and a minimum magnitude each for angle, force and torque. Listeners registered with addListener
 * receive each block, removeListener stops delivery to a listener, and
 * getBikeExtremeMagnitudesData returns one block.
 */
package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.Angle;
import com.prinonor.common.datatypes.Force;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.Torque;

public interface BikeExtremeMagnitudes extends Capability {
    public class Data extends Capability.Data {
        /**
         * Each max/min pair is stored as given, with no ordering or validation, so a minimum
         * larger than its maximum passes straight through.
         */
        private final Angle extremeAngleMagnitudeMax;
        private final Angle extremeAngleMagnitudeMin;
        private final Force extremeForceMagnitudeMax;
        private final Force extremeForceMagnitudeMin;
        private final Torque extremeTorqueMagnitudeMax;
        private final Torque extremeTorqueMagnitudeMin;

        /**
         * Arguments run max then min for each quantity, in the order angle, force, torque.
         * Swapping two arguments of the same type still compiles, so callers must keep to this
         * order.
         */
        public Data(TimeInstant ts, Angle extremeAngleMagnitudeMax, Angle extremeAngleMagnitudeMin,
                Force extremeForceMagnitudeMax, Force extremeForceMagnitudeMin,
                Torque extremeTorqueMagnitudeMax, Torque extremeTorqueMagnitudeMin) {
            super(ts);
            this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
            this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
            this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
            this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
            this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
            this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
        }

        /**
         * The getters return the stored objects with no conversion or copying, so null arguments
         * come back as null.
         */
        public Angle getExtremeAngleMagnitudeMax() {
            return extremeAngleMagnitudeMax;
        }

        public Angle getExtremeAngleMagnitudeMin() {
            return extremeAngleMagnitudeMin;
        }

        public Force getExtremeForceMagnitudeMax() {
            return extremeForceMagnitudeMax;
        }

        public Force getExtremeForceMagnitudeMin() {
            return extremeForceMagnitudeMin;
        }

        public Torque getExtremeTorqueMagnitudeMax() {
            return extremeTorqueMagnitudeMax;
        }

        public Torque getExtremeTorqueMagnitudeMin() {
            return extremeTorqueMagnitudeMin;
        }

        @Override
        public String toString() {
            // Prints all six extremes but not the timestamp.
            return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax + ", extremeAngleMagnitudeMin="
                    + extremeAngleMagnitudeMin + ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax
                    + ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin + ", extremeTorqueMagnitudeMax="
                    + extremeTorqueMagnitudeMax + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin + "]";
        }
    }
    
    public interface Listener {
        void onBikeExtremeMagnitudesData(Data data);
    }
    
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
   
    public Data getBikeExtremeMagnitudesData();

}
