/*
 * Feeds the phone's built-in accelerometer into an AccelHelper. init() looks up the sensor service
 * and the default accelerometer, registers the helper with the base device, then registers an
 * anonymous listener at the sample period taken from AccelConnectionParams. Each sensor event is
 * run through a low-pass filter to estimate gravity, and the raw reading, the gravity-removed
 * reading and the event timestamp are pushed to the helper. disconnect() unregisters that same
 * listener, while the reported connection state is fixed at CONNECTED rather than tracked.
 */
package com.prinonor.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorEnums;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.conn.characteristics.AccelHelper;
import com.prinonor.connector.conn.characteristics.CharacteristicHelper;
import com.prinonor.connector.conn.connections.params.AccelConnectionParams;
import com.prinonor.connector.conn.devices.BaseDevice;

public class AccelDevice  extends BaseDevice implements CharacteristicHelper.Observer
{
    //***********************************************
    //region Constants

    final private static Logger L = new Logger("AccelDevice");

    //endregion Constants
    //***********************************************
    //region Fields

    private final AccelHelper mHelper;
    /**
     * Holds the gravity estimate across events, so this one listener instance keeps the filter
     * state for the device's lifetime; disconnect() must pass this same instance to unregister it.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        // Starts at zero, so the first readings are mostly counted as linear acceleration until
        // the estimate settles.
        final float[] gravity = new float[3];

        public void onSensorChanged(SensorEvent event)
        {
            // Weight kept from the previous estimate. With a steady 9.81 on z, the first event
            // gives gravity 0.2 × 9.81 = 1.962 and linear 7.848; the second gives 3.532 and 6.278,
            // converging towards 9.81 and 0.
            final float alpha = (float) 0.8;

            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            // Copies the raw reading into an array of its own, so the helper gets values
            // independent of event.values.
            float[] values = new float[3];
            values[0] = event.values[0];
            values[1] = event.values[1];
            values[2] = event.values[2];

            // Remove the gravity contribution with the high-pass filter.
            float[] linearAccel = new float[3];
            linearAccel[0] = event.values[0] - gravity[0];
            linearAccel[1] = event.values[1] - gravity[1];
            linearAccel[2] = event.values[2] - gravity[2];

            mHelper.onAccelerometerChanged(values, linearAccel, event.timestamp);
        }
    };


    //endregion Fields
    //***********************************************
    //region Construction

    public AccelDevice(Context context, AccelConnectionParams connectionParams, BaseDevice.Observer observer)
    {
        super(context, connectionParams, observer);

        // The device itself is the helper's observer, so capabilities found by the helper come
        // back through onNewCapabilityDetected below.
        mHelper = new AccelHelper(this);
    }
    //endregion Construction
    //***********************************************
    //region BaseDevice Overrides


    /**
     * Executed when sensor connection is about to connect
     */
    @Override
    public void init()
    {
        // Throws AssertionError if the sensor service or a default accelerometer is unavailable,
        // before anything is registered.
        SensorManager sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
        {
            throw new AssertionError();
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null)
        {
            throw new AssertionError();
        }

        // Registered before the listener so the helper is in place when the first sensor event
        // arrives.
        registerHelper(mHelper);

        // Register for updates
        AccelConnectionParams connParams = (AccelConnectionParams)getConnectionParams();
        // The int from getSamplePeriod is passed as Android's sampling period argument, a delay in
        // microseconds or a SENSOR_DELAY_ constant.
        sensorManager.registerListener(mSensorEventListener, sensor, connParams.getSamplePeriod());
    }

    /**
     * Returns whether the device is connected
     */
    @Override
    public boolean isConnected()
    {
        // Because getConnectionState always returns CONNECTED, this yields CONNECTED.isConnected()
        // whether or not the listener is registered.
        HardwareConnectorEnums.SensorConnectionState state = getConnectionState();
        return state.isConnected();
    }

    /**
     * Disconnect the device
     */
    @Override
    public void disconnect()
    {
        L.i("disconnect");

        // Unregister the accelerometer
        SensorManager sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        // Unregisters the listener from every sensor it was registered for; the helper stays
        // registered.
        sensorManager.unregisterListener(mSensorEventListener);
    }

    /**
     * Returns the state of the sensor connection
     */
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState()
    {
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }


    /**
     * Respond to a newly detected capability
     */
    @Override
    public void onNewCapabilityDetected(Capability.CapabilityType capabilityType)
    {
        // Forwards a capability found by the helper to the device observer, tagged with this
        // device.
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    //endregion BaseDevice Overrides
    //***********************************************
    //region Accessors

    @Override
    protected Logger L()
    {
        return L;
    }

    //endregion Accessors
    //***********************************************



}
