/*
 * Between start and stop, a broadcast receiver listens for Bluetooth adapter state changes. Each
 * broadcast's current and previous integer states are mapped to BtleState and handed to the
 * subclass through onBtleStateChanged. start and stop are synchronized and use mContext as the
 * started flag, so a second start or a stop before any start only logs a warning.
 */
package com.prinonor.common.intents;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prinonor.common.log.Logger;

/**
 * Listens for the Bluetooth adapter being switched on and off between start and stop.
 */
public abstract class BluetoothIntentListener {

    private static final Logger L = new Logger("BluetoothIntentListener");

    public enum BtleState {
        DISABLED,
        ENABLING,
        ENABLED,
        DISABLING,
        UNKNOWN;

        static BtleState fromAdapterState(int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF: return DISABLED;
                case BluetoothAdapter.STATE_TURNING_ON: return ENABLING;
                case BluetoothAdapter.STATE_ON: return ENABLED;
                case BluetoothAdapter.STATE_TURNING_OFF: return DISABLING;
                // A missing extra arrives as the -1 default and so becomes UNKNOWN, as does any
                // other unlisted adapter state.
                default: return UNKNOWN;
            }
        }
    }

    /**
     * Non-null exactly while the receiver is registered; unregistering goes through the same
     * context it was registered with.
     */
    private Context mContext;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BtleState current = BtleState.fromAdapterState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
            final BtleState last = BtleState.fromAdapterState(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1));
            // Runs on the main thread, since the receiver is registered without a handler.
            onBtleStateChanged(current, last);
        }
    };

    public synchronized void start(Context context) {
        if (mContext != null) {
            L.w("start already started");
            return;
        }
        mContext = context;
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public synchronized void stop() {
        if (mContext == null) {
            L.w("stop not started");
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mContext = null;
    }

    protected abstract void onBtleStateChanged(BtleState current, BtleState last);
}
