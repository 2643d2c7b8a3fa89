/*
 * Deprecated abstract shim whose three constructors pass their delay, looper and thread name
 * straight to com.prinonor.common.threading.Poller.
 */
package com.prinonor.connector.util.threading;

import android.os.Looper;

@Deprecated
public abstract class Poller extends com.prinonor.common.threading.Poller {
    @Deprecated
    public Poller(int delay) {
        super(delay);
    }

    @Deprecated
    public Poller(int delay, Looper looper, String threadName) {
        super(delay, looper, threadName);
    }

    @Deprecated
    public Poller(int delay, String threadName) {
        super(delay, threadName);
    }
}
