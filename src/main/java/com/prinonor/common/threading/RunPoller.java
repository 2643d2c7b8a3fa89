package com.prinonor.common.threading;

import android.os.Looper;

/**
 * A Runnable Poller is logically equivalent to a {@link Poller} the main
 * difference it that it takes an underlying resource as a runnable rather than
 * a abstract function implementation.
 */
public class RunPoller extends Poller {

    /**
     * The runnable runs on the main thread and holds up other main-thread messages while it runs.
     */
    public static RunPoller main(int pollTimeMs, String prefix, Runnable runnable) {
        return new RunPoller(pollTimeMs, Looper.getMainLooper(), prefix, runnable);
    }

    private final Runnable runnable;

    /**
     * The Poller must be used with a Looper
     *
     * @param pollTimeMs The poll timer period (from complete to start).
     * @param looper     The Looper which the Polled event will be normally be run
     *                   in.
     * @param prefix     The log prefix of the Handler.
     * @param runnable   The Runnable that will be run synchronously onPoll
     */
    public RunPoller(int pollTimeMs, Looper looper, String prefix, Runnable runnable) {
        super(pollTimeMs, looper, prefix);
        // A null runnable is only detected at the first poll, as a NullPointerException.
        this.runnable = runnable;
    }

    /**
     * The Poller must be used with a Looper.
     *
     * @param pollTimeMs The poll timer period (from complete to start).
     * @param prefix     The log prefix of the Handler.
     * @param runnable   The Runnable that will be run synchronously onPoll
     */
    public RunPoller(int pollTimeMs, String prefix, Runnable runnable) {
        super(pollTimeMs, prefix);
        this.runnable = runnable;
    }

    @Override
    protected final void onPoll() {
        // Runs synchronously on the Handler thread; an exception thrown by the runnable propagates
        // out of the Looper's message dispatch.
        this.runnable.run();
    }
}
