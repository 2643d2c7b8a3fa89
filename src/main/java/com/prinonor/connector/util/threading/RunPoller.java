/*
 * Deprecated shim over com.prinonor.common.threading.RunPoller that forwards both constructors
 * unchanged; main creates a poller on the Android main looper that runs the given Runnable.
 */
package com.prinonor.connector.util.threading;

import android.os.Looper;

@Deprecated
public class RunPoller extends com.prinonor.common.threading.RunPoller {
    @Deprecated
    public RunPoller(int delay, Looper looper, String threadName, Runnable poll) {
        super(delay, looper, threadName, poll);
    }

    @Deprecated
    public RunPoller(int delay, String threadName, Runnable poll) {
        super(delay, threadName, poll);
    }

    @Deprecated
    public static RunPoller main(int delay, String threadName, Runnable poll) {
        return new RunPoller(delay, Looper.getMainLooper(), threadName, poll);
    }
}
