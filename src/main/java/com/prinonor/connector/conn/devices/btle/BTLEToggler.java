/*
 * Power-cycles the Bluetooth adapter. toggleOffOn() disables the adapter and registers a receiver
 * for adapter state broadcasts. When STATE_OFF arrives, the receiver posts a re-enable after
 * mToggleDelayMs, and when STATE_ON arrives it unregisters itself and clears the in-progress flag.
 * The MustLock instance is both the lock and the flag, so a second toggle is refused while one is
 * under way. The delayed variant only posts a later call to toggleOffOn().
 */
package com.prinonor.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.util.threading.Handler;

public class BTLEToggler {

    private final Logger L;
    private Context mContext;
    /**
     * Wait, in milliseconds, between seeing STATE_OFF and asking the adapter to enable again.
     */
    private final int mToggleDelayMs;
    /**
     * isToggling is read and written only while synchronized on this object. It is true from a
     * successful disable() until the STATE_ON broadcast arrives.
     */
    private final MustLock mMustLock = new MustLock();
    private final Handler mHandler = Handler.main("BTLEToggler");

    public BTLEToggler(Context context, int BTLEToggleDelayMs, String tag) {
        mContext = context;
        mToggleDelayMs = BTLEToggleDelayMs;
        L = new Logger(tag);
    }

    public BTLEToggler(Context context, int BTLEToggleDelayMs) {
        this(context, BTLEToggleDelayMs, "BTLEToggler");
    }

    private void register() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, iFilter);
    }

    private void unregister() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and swallowing it makes a repeated unregister harmless.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    // turn the bluetooth OFF then back ON after the given delay
    public void toggleOffOn(int msDelay) {
        // The boolean result of the posted toggleOffOn() is discarded, so a refused toggle is only
        // visible in the log.
        L.i("toggle delay", msDelay);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleOffOn();
            }
        }, msDelay);
    }

    /**
     * Returns true only when the disable request was accepted. It returns false when a toggle is
     * already running, the adapter is off, or disable() is refused. Turning back on is reported
     * later, only through the receiver.
     */
    public boolean toggleOffOn() {
        L.i("toggle");
        synchronized (mMustLock) {
            if (mMustLock.isToggling) {
                L.e("toggle called whilst already toggling");
                return false;
            }
            BluetoothAdapter btAdapter;
            BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();

            // A toggle can start only from the on state, because the sequence is driven by the
            // STATE_OFF broadcast that follows disable().
            if (!btAdapter.isEnabled()) {
                L.e("toggle called whilst BT is off");
                return false;
            }

            // The receiver is registered before disable() so the STATE_OFF broadcast cannot arrive
            // unobserved.
            register();
            if (btAdapter.disable()) {
                L.i("toggle disabling bluetooth");
                // The flag is set only after disable() succeeds, so a failed attempt does not
                // block later toggles.
                mMustLock.isToggling = true;
            } else {
                L.e("toggle btAdapter.disable() returned false");
                // The receiver registered above is removed, so a failed attempt leaves no listener
                // behind.
                unregister();
                return false;
            }
            return true;
        }
    }

    private class MustLock {
        boolean isToggling = false;
    }

    //
    // On receiving STATE_OFF : start a delay to re-enable
    // On receiving STATE_ON :  shut down the BroadcastReceiver
    //
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, ERROR is used and the state falls to the default
                // branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        L.i("onReceive STATE_OFF");
                        // make sure we turn the BT back on, but give it a while
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is checked again after the delay because its state
                                // may have changed in the meantime, and enable() is called only if
                                // it is still off.
                                BluetoothAdapter btAdapter;
                                BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                                btAdapter = btManager.getAdapter();
                                if (!btAdapter.isEnabled()) {
                                    if (btAdapter.enable()) {
                                        L.i("enabling bluetooth");
                                    } else {
                                        L.e("btAdapter.enable() return false");
                                    }
                                } else {
                                    L.e("Unexpected state after STATE_OFF delay");
                                }
                            }
                        }, mToggleDelayMs);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        L.i("onReceive STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        L.i("onReceive STATE_ON");
                        synchronized (mMustLock) {
                            // Unregistered before the flag is cleared, under the lock, so a new
                            // toggle that starts once the lock is released keeps its receiver.
                            unregister();
                            mMustLock.isToggling = false;
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        L.i("onReceive STATE_TURNING_ON");
                        break;
                    default:
                        L.e("onReceive UNKNWON_STATE", state);
                }
            }
        }
    };
}
