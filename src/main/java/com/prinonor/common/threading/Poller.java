package com.prinonor.common.threading;

import android.os.Looper;

/**
 * A Poller class which places periodic Runnable objects on
 * a Handler's event queue (effectively running in a
 * deterministic thread). The Poller may be used repeatedly.
 * <p>Derived Classes can set individual parameters, however,
 * the event is in the Handler's thread. All threading access
 * must be MUST_LOCKED by using "synchronized" to obtain a
 * memory barrier for threads accessing the derived Class
 * variable variable.</p>
 */
public abstract class Poller {

    /**
     * All state shared between callers and the Handler thread lives in ML and is accessed only
     * under synchronized(ML).
     */
    private final MustLock ML = new MustLock();
    private final Handler mPollHandler;
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            boolean running;
            synchronized (ML) {
                running = ML.running;
                if (running) {
                    ++ML.pollCount;
                    // The next poll is posted before onPoll runs, so the delay counts from the
                    // start of this poll. A longer onPoll still holds back the next one because
                    // both run on the same Looper.
                    schedulePoll();
                }
            }
            /**
             * outside of lock.
             */
            if (running) {
                // onPoll runs outside ML, so stop() or getPollCount() callers are not blocked for
                // its duration.
                onPoll();
            }
        }
    };

    /**
     * A class consisting purely of public variables which should be
     * accessed from within a lock context (synchronized(ML)).
     */
    private static class MustLock {

        long pollCount = 0;
        int pollTimeMs;
        boolean running = false;
    }

    /**
     * The Poller must be used with a Looper.
     *
     * @param pollTimeMs The poll timer period (from complete to start).
     * @deprecated Use a constructor taking a prefix.
     */
    @Deprecated
    public Poller(int pollTimeMs) {
        // Binds to the constructing thread's Looper.
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler("Poller");
    }

    /**
     * The Poller must be used with a Looper
     *
     * @param pollTimeMs The poll timer period (from complete to start).
     * @param looper     The Looper which the Polled event will be normally be run
     *                   in.
     * @param prefix     The log prefix of the Handler.
     */
    public Poller(int pollTimeMs, Looper looper, String prefix) {
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler(looper, prefix);
    }

    /**
     * The Poller must be used with a Looper.
     *
     * @param pollTimeMs The poll timer period (from complete to start).
     * @param prefix     The log prefix of the Handler.
     */
    public Poller(int pollTimeMs, String prefix) {
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler(prefix);
    }

    /**
     * Gets the number of polls since the last reset.
     *
     * @return the poll count
     */
    public synchronized long getPollCount() {
        synchronized (ML) {
            return ML.pollCount;
        }
    }

    /**
     * Gets the current poll count interval (in ms) since the last getPollCount
     * reset.
     *
     * @return the poll interval (in ms)
     */
    public synchronized long getPollCountMs() {
        synchronized (ML) {
            // E.g. 25 polls at 200 ms give 5000 ms. setPollTimeMs restarts, and start zeroes
            // pollCount, so the product always uses one period.
            return ML.pollCount * ML.pollTimeMs;
        }
    }

    /**
     * @return The poll Count period since the last Reset in seconds
     * @see Poller#getPollCountMs()
     */
    public synchronized long getPollCountSec() {
        // Integer division truncates, e.g. 1999 ms gives 1 s.
        return getPollCountMs() / 1000;
    }

    /**
     * Informs clients if the Poller is running.
     *
     * @return true if the Poller is (still) running.
     */
    public synchronized boolean isPolling() {
        synchronized (ML) {
            return ML.running;
        }
    }

    /**
     * Resets the Poll Count (used for principally counting poll event time).
     */
    public synchronized void resetPollCount() {
        synchronized (ML) {
            ML.pollCount = 0;
        }
    }

    /**
     * Resets the Poll time interval (from the last poll) and starts polling.
     */
    public synchronized void restart() {
        restart(false);
    }

    /**
     * Resets the Poll time interval (from the last poll) and starts polling with
     * an option to post the first poll immediately to the Handler.
     *
     * @param pollNow true = post the first poll without delay.
     */
    public synchronized void restart(boolean pollNow) {
        synchronized (ML) {
            // Stop and start run under one ML lock, so no poll posted by run() slips in between;
            // start also zeroes pollCount.
            stop();
            start(pollNow);
        }
    }

    /**
     * Sets the poll interval (in ms), also stops, and restarts the poll timer.
     *
     * @param pollTimeMs the pool interval (in ms)
     */
    public synchronized void setPollTimeMs(int pollTimeMs) {
        synchronized (ML) {
            ML.pollTimeMs = pollTimeMs;
            // restart() resets pollCount and reschedules with the new period.
            restart();
        }
    }

    /**
     * Starts the Poller by running the onPoll() method after the delay (in a
     * separate runnable, on the Handler's thread).
     */
    public synchronized boolean start() {
        return start(false);
    }

    /**
     * Starts the Poller by running the onPoll() method on the Handler's thread,
     * either posted immediately or after the poll delay.
     *
     * @param pollNow true = post the first poll without delay.
     * @return true if the Poller was not (already) running
     */
    public synchronized boolean start(boolean pollNow) {
        synchronized (ML) {
            // If already running, nothing changes: the count and the pending poll are kept.
            if (ML.running) {
                return false;
            }
            ML.running = true;
            ML.pollCount = 0;
            if (pollNow) {
                mPollHandler.post(mPollRunnable);
            } else {
                schedulePoll();
            }
            return true;
        }
    }

    /**
     * Stops the Poller. This does not guarantee that if onPoll is running it
     * will be stopped.
     */
    public synchronized void stop() {
        synchronized (ML) {
            ML.running = false;
            // Only pending posts are removed; a run() already past its lock check still calls
            // onPoll once.
            mPollHandler.removeCallbacks(mPollRunnable);
        }
    }

    private void schedulePoll() {
        synchronized (ML) {
            // Removing first keeps at most one pending mPollRunnable in the queue.
            mPollHandler.removeCallbacks(mPollRunnable);
            mPollHandler.postDelayed(mPollRunnable, ML.pollTimeMs);
        }
    }

    /**
     * The main method for polling. It is run in the Handler's Looper context.
     */
    protected abstract void onPoll();
}
