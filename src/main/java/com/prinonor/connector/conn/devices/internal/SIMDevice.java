/*
 * Simulates a heart-rate or bike-power sensor without hardware. init() registers characteristic
 * helpers for the product type in the connection params, starts a 100 ms poller and posts
 * CONNECTING then CONNECTED to the observer. Each poller tick builds heart-rate, power or cadence
 * packets from waveform generators sampled at the time since construction and feeds them to the
 * helpers. The mConnected flag is the shared switch: disconnect() clears it, and the next tick
 * stops the poller and posts DISCONNECTED, while getConnectionState reads the poller rather than
 * the flag.
 */
package com.prinonor.connector.conn.devices.internal;

import android.content.Context;
import android.util.Pair;

import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;
import com.prinonor.common.test.valuegenerators.IValueGenerator;
import com.prinonor.common.test.valuegenerators.SineWaveGenerator;
import com.prinonor.common.threading.Handler;
import com.prinonor.common.threading.RunPoller;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.conn.characteristics.CPMM_Helper;
import com.prinonor.connector.conn.characteristics.CSCM_Helper;
import com.prinonor.connector.conn.characteristics.CharacteristicHelper;
import com.prinonor.connector.conn.characteristics.HRM_Helper;
import com.prinonor.connector.conn.connections.params.ConnectionParams;
import com.prinonor.connector.conn.connections.params.ProductType;
import com.prinonor.connector.conn.devices.BaseDevice;
import com.prinonor.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.prinonor.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.prinonor.connector.packets.hrm.HRM_Packet;

/**
 * Simulated sensor
 *
 */
public class SIMDevice extends BaseDevice
{
    //***********************************************
    //region Constants & Fields

    private final RunPoller mDataPoller;
    /**
     * Observer notifications are posted here, so they run after the calling code returns rather
     * than inside it.
     */
    private final Handler mHandler;
    private final Logger L;

    /**
     * Helpers stay null unless init() creates them for the product type; the tick code relies on
     * this to skip cadence when mHelperCscm is null.
     */
    private CPMM_Helper mHelperCpmm = null;
    private CSCM_Helper mHelperCscm = null;
    private HRM_Helper mHelperHrm = null;

    private final IValueGenerator mHeartrateBpmGenerator = new SineWaveGenerator( 100, 200, 60 * 1000 );
    private final IValueGenerator mPowerWattsGenerator = new SineWaveGenerator( 100, 230, 60 * 1000 );
    private final IValueGenerator mPercentGenerator = new SineWaveGenerator( 0, 100, 5 * 60 * 1000 );
    /**
     * Crank cadence bounces between 60 and 120 rpm in 2 rpm steps, one step per simulated
     * revolution.
     */
    private final RpmSawTooth1024 mCrankRevsGenerator = new RpmSawTooth1024( 60, 120, 2 );

    /**
     * Set in the constructor, so generator time counts from construction, not from init().
     */
    private final long connectUpTimeMs;

    /**
     * Desired state; each poller tick brings the poller into line with it.
     */
    private boolean mConnected;

    //endregion Constants & Fields
    //***********************************************
    //region Construction

    public SIMDevice(Context context, ConnectionParams connectionParams, Observer observer)
    {
        super(context, connectionParams, observer);
        L = new Logger("SIMDevice-" + connectionParams.getId());
        mDataPoller = RunPoller.main(100, "SIMDevice.Data", new DataPollerRunnable());
        mHandler = Handler.main("SIMDevice");
        connectUpTimeMs = TimePeriod.upTimeMs();
        mConnected = true;
    }

    //endregion Construction
    //***********************************************
    //region BaseDevice Overrides

    @Override
    protected Logger L()
    {
        return L;
    }

    @Override
    public int getRssi()
    {
        // Fixed signal strength; every call reports the same RSSI.
        return -55;
    }

    @Override
    public void init()
    {
        // Register the characteristic helpers for the simulated product type
        notifyDeviceConnecting();
        ConnectionParams connParams = getConnectionParams();
        ProductType productType = connParams.getProductType();
        switch ( productType )
        {
            case GENERIC_HEARTRATE:
            {
                mHelperHrm = new HRM_Helper( mCharacteristicHelperObserver );
                registerHelper( mHelperHrm );
                break;
            }
            case GENERIC_BIKE_POWER:
            {
                mHelperCpmm = new CPMM_Helper( mCharacteristicHelperObserver );
                registerHelper( mHelperCpmm );
                // A bike-power device whose name contains PWR-SPD-CAD also simulates speed and
                // cadence through a CSCM helper.
                if ( connParams.getName().contains( "PWR-SPD-CAD" ) )
                {
                    mHelperCscm = new CSCM_Helper( mCharacteristicHelperObserver );
                    registerHelper( mHelperCscm );
                }
                break;
            }
            // Any other product type throws before the poller starts, so no CONNECTED notification
            // is posted.
            default:
                throw new AssertionError(productType + " not simulated yet");
        }
        mDataPoller.start();
        notifyDeviceConnected();
    }

    @Override
    public void disconnect()
    {
        // Only clears the flag and posts DISCONNECTING; the poller is stopped and DISCONNECTED
        // posted on its next tick.
        mConnected = false;
        notifyDeviceDisonnecting();
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState()
    {
        // Follows the poller, not mConnected, so after disconnect() this still reports CONNECTED
        // until the tick that stops polling.
        return mDataPoller.isPolling() ? HardwareConnectorEnums.SensorConnectionState.CONNECTED : HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    @Override
    public String getName()
    {
        return getConnectionParams().getName();
    }

    //endregion BaseDevice Overrides
    //***********************************************
    //region --> Private

    private class DataPollerRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // True only when the poll count reads a multiple of 1000; heart rate and power are
            // emitted just on those ticks, while cadence is checked every tick.
            boolean logThisTick = mDataPoller.getPollCountMs() % 1000 == 0;
            long elapsedMs = TimePeriod.upTimeElapsedMs( connectUpTimeMs );
            // Brings poller and flag into line first; a tick that changes state emits no packets.
            if ( mConnected && ( ! mDataPoller.isPolling() ) )
            {
                mDataPoller.start();
                notifyDeviceConnected();
            }
            else if ( ( ! mConnected ) && mDataPoller.isPolling() )
            {
                mDataPoller.stop();
                notifyDeviceDisonnected();
            }
            else
            {
                long nowMs = System.currentTimeMillis();
                ProductType productType = getConnectionParams().getProductType();
                switch ( productType )
                {
                    case GENERIC_HEARTRATE:
                    {
                        if ( logThisTick )
                        {
                            simHelperHrm( nowMs, elapsedMs );
                        }
                        break;
                    }
                    case GENERIC_BIKE_POWER:
                    {
                        if ( logThisTick )
                        {
                            simHelperCpmm( nowMs, elapsedMs );
                        }
                        // Cadence runs only when init() created the CSCM helper; the generator
                        // decides whether a revolution falls on this tick.
                        if ( mHelperCscm != null )
                        {
                            simHelperCscm( nowMs, elapsedMs );
                        }
                        break;
                    }
                    default:
                        throw new AssertionError(productType + " not simulated yet");
                }
            }
        }
    }

    /**
     * Reports the flag, so it turns false as soon as disconnect() runs, while getConnectionState
     * changes only at the next tick.
     */
    protected boolean isConnected()
    {
        return mConnected;
    }

    private void simHelperCpmm( long nowMs, long elapsedMs )
    {
        // Power and pedal balance come from separate waves sampled at the same elapsed time; the
        // watts value is truncated to an int.
        int powerWatts = (int)mPowerWattsGenerator.get( elapsedMs );
        CPMMS_Packet packet = new CPMMS_Packet( nowMs, powerWatts );
        packet.setPedalPowerBalance( true, (float)mPercentGenerator.get( elapsedMs ) );
        L.v( "SIMULATING", packet );
        mHelperCpmm.processPacket( packet );
    }

    private void simHelperCscm( long nowMs, long elapsedMs )
    {
        // Revolutions fall on the elapsed time, like the waves; only a tick with one yields a packet.
        Pair<Long, Long> revs = mCrankRevsGenerator.next( elapsedMs );
        if ( revs != null )
        {
            // The revolution count is narrowed to int and the event time kept to its low 16 bits,
            // so 65536 (64 s in 1/1024 s units) wraps to 0.
            CSCM_Packet packet = new CSCM_Packet( nowMs, (int)(long)revs.first, (int)( revs.second & 0xFFFF ) );
            L.v( "SIMULATING", packet );
            mHelperCscm.processPacket( packet );
        }
    }

    private void simHelperHrm( long nowMs, long upTimeMs )
    {
        double bpm = mHeartrateBpmGenerator.get( upTimeMs );
        // The wave value is truncated, so 150.9 becomes 150 bpm.
        HRM_Packet packet = new HRM_Packet( (int)bpm, nowMs);
        L.v( "SIMULATING", packet );
        mHelperHrm.processPacket( packet );
    }

    private void notifyDeviceConnecting()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.CONNECTING);
            }
        });
    }

    private void notifyDeviceConnected()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.CONNECTED);
            }
        });
    }

    private void notifyDeviceDisonnecting()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.DISCONNECTING);
            }
        });
    }

    private void notifyDeviceDisonnected()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
            }
        });
    }

    //endregion --> Private
    //***********************************************
    //region Inner Classes

    private static class SawToothGenerator
    {
        /**
         * Current value; each next() moves it by one delta and stores the result back.
         */
        double now;
        boolean up;
        final double min;
        final double max;
        final double delta;

        public SawToothGenerator(double min, double max, double delta)
        {
            this.min = min;
            this.max = max;
            this.delta = delta;
            this.now = min;
            this.up = true;
        }

        public int nextInt()
        {
            return (int)next();
        }

        /**
         * Steps by delta towards the current bound and, on overshoot, reflects back instead of
         * clamping. With 60, 120, 2: the first call returns 62, values climb to 120, then 122
         * would exceed max so 118 is returned and the direction flips; on the way down 60 is
         * returned, then 58 would be below min so 62 follows.
         */
        public double next()
        {
            double result = now;
            if (up)
            {
                result += delta;
                if ( result > max )
                {
                    result = now - delta;
                    up = false;
                }
            }
            else
            {
                result -= delta;
                if (result < min)
                {
                    result = now + delta;
                    up = true;
                }
            }
            now = result;
            return result;
        }

    }

    private static class RpmSawTooth1024
    {
        Pair<Long, Long> lastResult;
        long accumRevs = 0;
        /**
         * -1 marks not started; the first next() call anchors the schedule to that call's time.
         */
        long nextRevTimeMs = -1;
        /**
         * Event time of the next revolution in 1/1024 s units, kept as a double so fractions
         * accumulate; only the returned value is rounded.
         */
        double time1024 = 0;
        final SawToothGenerator randomRpm;

        RpmSawTooth1024( double min, double max, double delta )
        {
            this.randomRpm = new SawToothGenerator( min, max, delta );
        }

        /**
         * Returns (revolution count, event time in 1/1024 s) when a revolution is due at or before
         * nowMs, else null. With 60–120 rpm the first call draws 62 rpm, a period of 60000 / 62 ≈
         * 967.7 ms, returns (0, 0) and schedules the next at nowMs + 967 with time1024 ≈ 991; a
         * call at or after that returns (1, 991). At most one revolution is emitted per call, even
         * if several are due.
         */
        public Pair<Long, Long> next(long nowMs)
        {
            if ( nextRevTimeMs == -1 )
            {
                nextRevTimeMs = nowMs;
            }
            Pair<Long, Long> result = null;
            if ( nowMs >= nextRevTimeMs )
            {
                double randomRevPeriodMs = 1.0 / randomRpm.next() * 60.0 * 1000.0;
                result = new Pair<>(accumRevs, Math.round(time1024));
                ++accumRevs;
                // Compound assignment to a long truncates the fractional milliseconds of the
                // period.
                nextRevTimeMs += randomRevPeriodMs;
                time1024 += (randomRevPeriodMs * 1024.0) / 1000.0;
            }
            lastResult = result;
            return result;
        }
    }

    /**
     * Initialised with the other fields before the constructor body runs; init() hands it to each
     * helper, which calls back through it for capabilities, connection state and product type.
     */
    private final CharacteristicHelper.Observer mCharacteristicHelperObserver = new CharacteristicHelper.Observer()
    {
        @Override
        public Capability getCurrentCapability(Capability.CapabilityType type)
        {
            return SIMDevice.this.getCurrentCapability(type);
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType)
        {
            SIMDevice.this.getObserver().onNewCapabilityDetected( SIMDevice.this, capabilityType );
        }

        @Override
        public boolean isConnected()
        {
            return SIMDevice.this.isConnected();
        }

        @Override
        public ProductType getProductType()
        {
            return SIMDevice.this.getProductType();
        }
    };

    //endregion Inner Classes
    //***********************************************
}
