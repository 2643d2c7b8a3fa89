/*
 * Holds the latest accelerometer sample for a device and fans it out to listeners. Samples enter
 * through onAccelerometerChanged, which stores them under a lock, notifies every listener and
 * registers the Accelerometer capability; getAccelerometerData reads the stored sample under the
 * same lock.
 */
package com.prinonor.connector.conn.characteristics;

import com.prinonor.common.datatypes.TimeInstant;
import com.prinonor.common.log.Logger;
import com.prinonor.connector.capabilities.Accelerometer;
import com.prinonor.connector.capabilities.Capability;
import com.prinonor.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccelHelper extends CharacteristicHelper
        implements Accelerometer  {

    private static final Logger L = new Logger("AccelHelper");

    private final MustLock ML = new MustLock();
    private static class MustLock {  // fields that require ML (Must Lock) to ensure atomic access
        Accelerometer.Data data;
    }

    /**
     * Copy-on-write set, so listeners can be added or removed while a notification loop iterates.
     */
    final Set<Accelerometer.Listener> mListeners = new CopyOnWriteArraySet<>();

    public AccelHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Accelerometer.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Accelerometer.Data getAccelerometerData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {

    }


    /**
     * The stored Data is stamped with TimeInstant.now(), while currentTime is passed into the
     * sample as its own value; notification runs synchronously on the calling thread while the
     * lock is held.
     */
    public void onAccelerometerChanged(float[] values, float[] extra, long currentTime) {
        synchronized (ML) {
            ML.data = new Accelerometer.Data(TimeInstant.now(), values, extra, currentTime);

            notifyAccelerometerData(ML.data);
            registerCapability(Capability.CapabilityType.Accelerometer);
        }
    }


    @Override
    public void removeListener(Accelerometer.Listener listener) {
        mListeners.remove(listener);

    }

    private void notifyAccelerometerData(Accelerometer.Data data) {
        for (Accelerometer.Listener listener : mListeners) {
            listener.onAccelerometerData(data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
}
