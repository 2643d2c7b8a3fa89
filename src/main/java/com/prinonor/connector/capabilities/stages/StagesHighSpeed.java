/*
 * Describes a high-speed data stream for a power device: Data is an immutable sample holding
 * accelerometer and gyroscope angles, a raw ADC reading, torque, force, cadence and temperature.
 * Implementers push each sample to registered Listener objects through onHighSpeedData, and
 * listeners are added and removed with the two registration methods declared at the end.
 */
package com.prinonor.connector.capabilities.stages;

import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.connector.capabilities.Capability;

/**
 * Defines the Stages high-speed capability.
 */
public interface StagesHighSpeed extends Capability {

    class Data extends Capability.Data {

        private final static double GYRO_ANGULAR_RATE_SENSITIVITY = 0.07; // in deg/s/digit
        /**
         * 6 equals 360 degrees divided by 60 seconds, the factor that turns revolutions per minute
         * into degrees per second.
         */
        private final static int CAD_TO_DEG_SEC = 6;

        /**
         * Kept alongside the TimeInstant given to the superclass, so a sample carries two separate
         * times.
         */
        private final double timestamp;
        private final long accelXAngle;
        private final long accelYAngle;

        private final long gyroXAngle;
        private final long gyroYAngle;
        private final long gyroZAngle;

        private final int adc;
        private final double torque, force, temp;
        private final int cadence;


        /**
         * Parameter order differs from field order: the gyro angles come last, after temp, and
         * torqueNm lands in the torque field, so callers must match this signature position by
         * position.
         */
        public Data(TimeInstant time, double timestamp, long accelXAngle, long accelYAngle,
                    int adc, double torqueNm, double force, int cadence, double temp, long gyroXAngle, long gyroYAngle, long gyroZAngle) {
            super(time);
            this.timestamp = timestamp;
            this.accelXAngle = accelXAngle;
            this.accelYAngle = accelYAngle;
            this.adc = adc;
            this.torque = torqueNm;
            this.force = force;
            this.cadence = cadence;
            this.temp = temp;
            this.gyroXAngle = gyroXAngle;
            this.gyroYAngle = gyroYAngle;
            this.gyroZAngle = gyroZAngle;
        }

        public double getTimestamp() {
            return timestamp;
        }

        public long getAccelXAngle() {
            return accelXAngle;
        }

        public long getAccelYAngle() {
            return accelYAngle;
        }

        public long getGyroXAngle() {
            return gyroXAngle;
        }

        public long getGyroYAngle() {
            return gyroYAngle;
        }

        public long getGyroZAngle() {
            return gyroZAngle;
        }

        public int getAdc() {
            return adc;
        }

        public double getTorque() {
            return torque;
        }

        public double getForce() {
            return force;
        }

        public int getCadence() {
            return cadence;
        }

        public double getTemp() {
            return temp;
        }
    }


    interface Listener {
        void onHighSpeedData(Data data);
    }

    void addListener(Listener listener);


    void removeListener(Listener listener);

}
