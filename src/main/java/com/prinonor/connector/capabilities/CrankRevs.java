package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.AngularSpeed;
import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.datatypes.TimePeriod;

/**
 * The crank revs capability returns the crank revolutions or the speed of a bike.
 *<p>
 * The result is provided in form of a {@link Data} block which provides various methods to access the raw data or derived values.
 */
public interface CrankRevs {
    /**
     * The time period after with the crank is assumed to be stopped.
     */
    public final static TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);
    
    /**
     * The <code>Data</code> block represents the result of the crank revs calculation on a certain device and values which
     * can be derived from this for example, the crank speed.
     */
    public class Data extends Capability.Data {
        /**
         * mCrankRevs is an int while mAccumCrankRevs is a long. In toString the accumulated count
         * is labelled revs and this one devRevs.
         */
        private final long mDeviceTimeMs;
        private final int mCrankRevs;
        private final AngularSpeed mCrankSpeed;
        private final long mAccumCrankRevs;
        private final TimePeriod mAccumCrankRevsPeriod;
        
        /**
         * Creates a new instance of the data block.
         * 
         * @param ts the value of the timestamp when the crank revs were received.
         * @param deviceTimeMs the current value of the device timer if available.
         * @param crankRevs the current value of the crank revs counter if available.
         * @param speed the current speed value if available.
         * @param accumCrankRevs current value of the accumulated crank revs counter if available.
         * @param accumCrankRevsPeriod the accumulated period which were needed to accumulate the accumulated crank revs.
         */
        public Data(TimeInstant ts, long deviceTimeMs, int crankRevs, AngularSpeed speed,
                long accumCrankRevs, TimePeriod accumCrankRevsPeriod) {
            // Values are stored exactly as given, with no range or null checks.
            super(ts);
            mDeviceTimeMs = deviceTimeMs;
            mCrankRevs = crankRevs;
            mCrankSpeed = speed;
            mAccumCrankRevs = accumCrankRevs;
            mAccumCrankRevsPeriod = accumCrankRevsPeriod;
        }
        /**
         * The fields are final, so copying is the only way to change the timestamp. Counters,
         * device time, speed and period carry over unchanged; only ts is new.
         */
        public Data copy(TimeInstant ts) {
            return new Data(ts, mDeviceTimeMs, mCrankRevs, mCrankSpeed, mAccumCrankRevs, mAccumCrankRevsPeriod);
        }

        /**
         * Same as copy(TimeInstant), but it also replaces the speed. The counters and device time
         * still carry over, so the revs stay as they were while the speed changes.
         */
        public Data copy(TimeInstant ts, AngularSpeed speed) {
            return new Data(ts, mDeviceTimeMs, mCrankRevs, speed, mAccumCrankRevs, mAccumCrankRevsPeriod);
        }
        
        /**
         * Returns the accumulated revolutions since start of the sensor.
         * 
         * @return the accumulated crank revolutions.
         */
        public long getAccumCrankRevs() {
            return mAccumCrankRevs;
        }
        
        /**
         * Returns the accumulated time from that against the accumulated revolutions of the crank were measured.
         * 
         * @return the accumulated time period from the measurement of the accumulated crank revolutions.
         */
        public TimePeriod getAccumCrankRevsPeriod() {
            return mAccumCrankRevsPeriod;
        }

        /**
         * @return the crankRevs
         */
        public int getCrankRevs() {
            return mCrankRevs;
        }

        /**
         * @return the crankSpeed
         */
        public AngularSpeed getCrankSpeed() {
            return mCrankSpeed;
        }

        /**
         * @return the deviceTimeMs
         */
        public long getDeviceTimeMs() {
            return mDeviceTimeMs;
        }
        
        @Override
        public String toString() {
            // Prints both counters, the accumulated period, device time, speed and the base
            // timestamp.
            return "CrankRevs.Data [" + "revs=" + mAccumCrankRevs + " period=" + mAccumCrankRevsPeriod
                  + " devTimeMs=" + mDeviceTimeMs 
                  + " devRevs=" + mCrankRevs 
                  + " spd=" + mCrankSpeed
                  + " time=" + getTime() + "]";
        }
    }
    
    /**
     * A listener interface to be notified about calculated data values from a device.
     * 
     * @see CrankRevs#addListener(Listener)
     * @see CrankRevs#removeListener(Listener)
     */
    public interface Listener {
        void onCrankRevsData(Data data);
    }
    
    /**
     * Registers a new listener to receive data from the device..
     * @param listener to be notified.
     */
    public void addListener(Listener listener);

    /**
     * Unregisters a previously registered listener interface from receiving data..
     * @param listener to be notified.
     */
    public void removeListener(Listener listener);
    
    /**
     * Returns the latest received data from a device.
     * 
     * @return latest received data.
     */
    public Data getCrankRevsData();
    
    /**
     * Sets the time span after which the crank is assumed to be stopped.
     * 
     * @param period the time span after with the crank is assumed to be stopped.
     */
    void setCrankRevsAutoZeroTime(TimePeriod period);
}
