package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

/**
 * A capability is a data stream of values that are being sent from a sensor to the sensor's client.
 *<p>
 * The client can provide a listener interface to receive data values and can unregister that listener if he/she has no longer
 * any interest in receiving the data.
 *<p>
 * The result of each capability is encapsulated into a <code>Data</code> object.
 * 
 */
public interface Capability {
    
    /**
     * Enumeration of all defined capability types. 
     */
    public enum CapabilityType {
        /**
         * Declaration order sets each constant's ordinal. Inserting or reordering entries changes
         * ordinal() and compareTo results for anything that relies on them.
         */
        CrankRevs,
        Heartrate,
        WheelRevs,
        FirmwareUpgrade,
        Battery,
        Rflkt,
        FirmwareDebug,
        BikeTrainer,
        CyclingPowerFeature,
        CyclingPowerSensorLocation,
        CyclingPowerVector,
        ManualZeroCalibration,
        CrankLength,
        StagesCrankLength,
        StagesControlPoint,
        StagesHighSpeed,
        BikeTorque,
        BikePower,
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance,
        BikePedalPowerContribution,
        BikePowerRawData,
        PowerMeterPairing,
        DeviceInfo,
        ConfirmConnection,
        RunStepRate,
        RunSpeed,
        RunDistance,
        RunStride,
        RunSteps,
        RunMotion,
        ActivityDownload,
        RunSmoothness,
        DeviceTap,
        ActivityControl,
        Connection,
        RunCalibration,
        FirmwareVersion,
        Environment,
        Elevation,
        XMotion,
        Gps,
        BoltWifi,
        BoltCfg,
        PressureCapability,
        TemperatureCapability,
        BoltShare,
        BoltWorkout,
        Accelerometer,
        SpinDown,
        Kickr,
        BoltNotif,
        BoltSensor,
        FEMeasurement,
        FEType,
        FEState,
        FEStateName,
        FEProgramName,
        FESensorInput,
        ButtonInput
    }

    public abstract class Data {
        private final TimeInstant time;

        /**
         * One instance is shared by every subclass. DecimalFormat is not synchronized, so calls
         * from several threads must not overlap. The pattern keeps two fixed decimals and drops a
         * leading zero: 3.14159 prints as 3.14 and 0.5 as .50.
         */
        protected static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
        
        /**
         * Creates a new data block with the timestamp <code>time</code>.
         * 
         * @param time the timestamp of the data block. 
         */
        public Data(TimeInstant time) {
            // No null check is made here. A null time is stored as is; getTime returns it, and
            // getTimeMs then throws NullPointerException.
            this.time = time;
        }
        
        /**
         * Returns the timestamp of the data block represented as time with a default time base.
         * 
         * @return the {@link TimeInstant} of the data block.
         * 
         * @see #getTimeMs()
         */
        public TimeInstant getTime() {
            return time;
        }
        
        /**
         * Returns the timestamp of the data block represented as a millisecond value.
         * 
         * @return the timestamp of the data block as millisecond value.
         */
        public long getTimeMs() {
            return time.asMs();
        }
    }
}
