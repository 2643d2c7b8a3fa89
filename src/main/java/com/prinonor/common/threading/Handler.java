/*
 * Wraps the Android Handler so each instance logs itself at verbose level when built, tagged with
 * the given prefix, and logs again before dispatching any message.
 */
package com.prinonor.common.threading;

import android.os.Looper;
import android.os.Message;

import com.prinonor.common.log.Logger;

/**
 * A Handler that logs its creation and each dispatched message.
 */
public class Handler extends android.os.Handler {

    private final Logger L = new Logger(Handler.class.getSimpleName());

    public Handler(Callback callback, String prefix) {
        super(callback);
        L.setPrefix(prefix);
        L.v(this);
    }

    public Handler(Looper looper, String prefix) {
        super(looper);
        L.setPrefix(prefix);
        L.v(this);
    }

    public Handler(String prefix) {
        L.setPrefix(prefix);
        L.v(this);
    }

    public Handler(Looper looper, Callback callback, String prefix) {
        super(looper, callback);
        L.setPrefix(prefix);
        L.v(this);
    }

    /**
     * Binds the handler to the main thread's looper.
     */
    public static Handler main(String prefix) {
        return new Handler(Looper.getMainLooper(), prefix);
    }

    @Override
    public void dispatchMessage(final Message msg) {
        // Silent by default, since the global Logger level starts at WARN.
        L.v("dispatchMessage");
        super.dispatchMessage(msg);
    }
}
