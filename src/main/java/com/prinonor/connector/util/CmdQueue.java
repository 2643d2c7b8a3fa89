/*
 * Sends queued commands one at a time on a single background thread, taking each from two priority
 * lists and then waiting for a response through onCmdRsp or for a timeout. start() creates the
 * singleton and its thread. add, addP1 and addP2 queue a command and interrupt the thread to wake
 * it. onCmdRsp records a response on the command in flight (ML.cmd). All list, blacklist and
 * in-flight state lives in the ML holder and is read and changed inside synchronized blocks on it.
 * A client whose attempt fails or goes unconfirmed is blacklisted, so getNextCmd prefers other
 * clients until every queued command's client is blacklisted. stop() flags the thread, empties the
 * lists and drops the instance.
 */
package com.prinonor.connector.util;

import com.prinonor.common.datatypes.TimePeriod;
import com.prinonor.common.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Command launcher queue.
 * Clients issue commands which are queued and sent one at a time.
 * Only one command is issued at a time, subsequently commands must either time out or complete to move to next one.
 * Timeout mechanism is considered a failure, then the corresponding client is in retry mode and blacklisted.
 * Blacklisted clients are skipped i favor of other clients, until all clients are blacklisted, then we start over.
 */
public final class CmdQueue {

    private static final Logger L = new Logger("CmdQueue");
    /**
     * Singleton created by start() and set back to null by stop(); while it is null the static
     * entry points log an error and do nothing, returning null or 0 where they return a value.
     */
    private static CmdQueue INSTANCE;

    /**
     * How the worker treats each result: SENT_OK waits for onCmdRsp or the timeout; SENT_OK_DONE
     * drops the command with no wait; SEND_FAIL blacklists the client and keeps the command for
     * another attempt until attempts run out; SEND_FAIL_DONE blacklists the client and drops the
     * command at once.
     */
    public enum CmdSendResult {
        SENT_OK,
        SEND_FAIL,
        SEND_FAIL_DONE,
        SENT_OK_DONE
    }

    /**
     * Subclasses supply sendReq and may override the two callbacks; all three are called on the
     * queue thread.
     */
    public static abstract class Cmd {

        private final Object clientId;
        private final Object cmdId;
        private final Object uniqueId;
        private final int rspTimeoutMs;
        private final int maxAttempts;

        /**
         * rspOk is null while no response has arrived for the current attempt, then true or false
         * as reported through onCmdRsp; the worker resets both fields before each send.
         */
        private Object rspObject;
        private Boolean rspOk;
        private int attempts;

        /**
         * clientId and cmdId must be non-null because matches, onCmdRsp and the blacklist call
         * equals or hashCode on them; uniqueId may be null, and then add never replaces an older
         * command with this one.
         */
        protected Cmd(Object clientId, Object cmdId, Object uniqueId, int timeoutMs, int maxAttempts) {
            if (clientId == null)
                throw new IllegalArgumentException();
            if (cmdId == null)
                throw new IllegalArgumentException();
            this.clientId = clientId;
            this.cmdId = cmdId;
            this.rspTimeoutMs = timeoutMs;
            this.maxAttempts = maxAttempts;
            this.uniqueId = uniqueId;
        }

        public abstract CmdSendResult sendReq();

        protected void onCmdRspOk(Object rsp) {
        }

        protected void onCmdFail() {
        }

        /**
         * Kept as Object identity and made final so the queue's remove(cmd) takes out exactly this
         * instance even when another command matches it; matches is the separate field-based
         * comparison.
         */
        @Override
        public final boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public final int hashCode() {
            return super.hashCode();
        }

        /**
         * A command matches if client, type and uniqueId all match
         * (for uniqueId the 'null' value is handled correct, must either to match to be equal)
         */
        public boolean matches(Cmd obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!clientId.equals(obj.clientId))
                return false;
            if (!cmdId.equals(obj.cmdId))
                return false;
            if (uniqueId != null ? !uniqueId.equals(obj.uniqueId) : obj.uniqueId != null)
                return false;
            return true;
        }

        /**
         * Returns the count before incrementing, so the first send sees 0; with maxAttempts 2 the
         * sends see 0, 1 and 2, and only the third is judged the last, giving up to maxAttempts +
         * 1 sends.
         */
        public synchronized int incAttempts() {
            return attempts++;
        }

        @Override
        public String toString() {
            return cmdId.toString();
        }

        /**
         * Called by onCmdRsp while it holds the ML lock; the cmd monitor pairs it with isRspOk on
         * the polling worker.
         */
        private synchronized void setRspInfo(boolean status, Object rspObject) {
            this.rspOk = status;
            this.rspObject = rspObject;
        }

        private synchronized Boolean isRspOk() {
            return rspOk;
        }
    }

    /**
     * Holder for all state shared between the worker and the static methods; every access to it
     * happens inside synchronized (ML).
     */
    private static class MustLock {

        final List<Cmd> queueP1 = new ArrayList<Cmd>();
        final List<Cmd> queueP2 = new ArrayList<Cmd>();
        /**
         * Clients skipped by getNextCmd after a failed or unconfirmed attempt; emptied when every
         * queued command belongs to a listed client.
         */
        final Set<Object> blacklistedClients = new HashSet<Object>();
        /**
         * Command last picked by getNextCmd, i.e. the one in flight; onCmdRsp accepts a response
         * only for it. Null after getNextCmd finds both lists empty.
         */
        Cmd cmd;
        boolean stopRequested = false;
    }

    private final MustLock ML = new MustLock();

    /**
     * Worker loop: pick one command, send it, handle the result, repeat until stop() sets the
     * flag.
     */
    private final Thread mThread = new Thread() {

        @Override
        public void run() {
            while (!stopRequested()) {
                // The picked command stays in its list during the attempt; each case below removes
                // it only when it is finished, so an unremoved command can be picked again on a
                // later loop.
                Cmd cmd = getNextCmd();

                // add() interrupts the thread, which cuts this one-second sleep short when work
                // arrives.
                if (cmd == null) {
                    // nothing to do
                    safeSleep("nothing to do");
                    continue;
                }

                L.v("==== Sending", cmd);

                // a new attempt starts without a response
                synchronized (cmd) {
                    cmd.rspOk = null;
                    cmd.rspObject = null;
                }

                // we have a cmd to send

                final long startUpTimeMs = TimePeriod.upTimeMs();
                CmdSendResult result = cmd.sendReq();
                int attempts = cmd.incAttempts();
                boolean noMoreAttempts = (attempts >= cmd.maxAttempts);

                switch (result) {
                case SEND_FAIL_DONE:
                    L.w("SEND_FAIL_DONE");
                    // The command may be in either list, and removing it from the list that lacks
                    // it does nothing.
                    synchronized (ML) {
                        // blacklist the current clientId
                        // so next loop will pick a different client
                        ML.blacklistedClients.add(cmd.clientId);
                        ML.queueP1.remove(cmd);
                        ML.queueP2.remove(cmd);
                    }
                    break;
                case SENT_OK_DONE:
                    // sent, no response expected: just drop
                    L.d("SENT_OK_DONE");
                    synchronized (ML) {
                        ML.queueP1.remove(cmd);
                        ML.queueP2.remove(cmd);
                    }
                    break;
                case SEND_FAIL:
                    // if not 'done' attempt to resend later
                    // so just issue warning leave it in the queue
                    // (have to blacklist the clientId so we try with other clients)
                    L.w("SEND_FAIL", noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                    synchronized (ML) {
                        ML.blacklistedClients.add(cmd.clientId);
                        if (noMoreAttempts) {
                            ML.queueP1.remove(cmd);
                            ML.queueP2.remove(cmd);
                        }
                    }
                    break;
                case SENT_OK:
                    // wait for confirmation
                    L.v("SENT_OK attempts=" + attempts);
                    // Polls once a second, or sooner when onCmdRsp interrupts the thread. A
                    // response ends the wait at the next check; otherwise the wait can overrun
                    // rspTimeoutMs by up to one sleep, e.g. a 2500 ms timeout is checked at about
                    // 0, 1000, 2000 and 3000 ms.
                    while (cmd.isRspOk() == null
                            && !TimePeriod.upTimeHasElapsed(startUpTimeMs, cmd.rspTimeoutMs)) {

                        safeSleep("WAIT_RSP");
                    }
                    String elapsedUpTimeMs = TimePeriod.upTimeElapsedMs(startUpTimeMs) + "ms";
                    Boolean rspOk = cmd.isRspOk();
                    // Null here means the wait timed out, and false means the client reported
                    // failure; both go to the else branch.
                    if (rspOk != null && rspOk) {

                        // successfully confirmed
                        L.d("SENT_OK RSP_OK", elapsedUpTimeMs);
                        // The callback runs before the command leaves the queue and outside the ML
                        // lock.
                        cmd.onCmdRspOk(cmd.rspObject);
                        synchronized (ML) {
                            ML.queueP1.remove(cmd);
                            ML.queueP2.remove(cmd);
                        }
                    } else {
                        if (rspOk != null)
                            L.w("SENT_OK RSP_FAIL", elapsedUpTimeMs, noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                        else
                            L.w("SENT_OK TIMEOUT", elapsedUpTimeMs, noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                        // onCmdFail is reached only on this response path; a command dropped after
                        // SEND_FAIL or SEND_FAIL_DONE gets no callback.
                        if (noMoreAttempts)  {
                            cmd.onCmdFail();
                        }
                        synchronized (ML) {
                            // failed or no confirmation: blacklist the client
                            // so the other clients get a turn
                            ML.blacklistedClients.add(cmd.clientId);
                            if (noMoreAttempts) {
                                ML.queueP1.remove(cmd);
                                ML.queueP2.remove(cmd);
                            }
                        }
                    }
                    break;
                default:
                }
            }
        }

        private void safeSleep(String why) {
            try {
                // interrupted() clears the flag and skips the sleep, so an interrupt sent while
                // the worker was busy makes the loop recheck at once.
                if (interrupted())
                    return;
                Thread.sleep(1000l);
            } catch (InterruptedException e) {
            }
        }
    };

    /**
     * Returns the first command in queueP1 whose client is not blacklisted, else the first such in
     * queueP2, and records it in ML.cmd. Example: queueP1 [A1, B1], queueP2 [C1] and blacklist {A}
     * give B1; with blacklist {A, B, C} the blacklist is cleared and the recursive call returns
     * A1.
     */
    private Cmd getNextCmd() {
        synchronized (ML) {
            // This empty check makes the recursion end: once the blacklist is cleared, a non-empty
            // list always yields a command on the second pass, and the ML monitor is reentrant for
            // that call.
            if (ML.queueP1.isEmpty() && ML.queueP2.isEmpty()) {
                ML.cmd = null;
                return null;
            }
            for (Cmd cmd : ML.queueP1) {
                if (!ML.blacklistedClients.contains(cmd.clientId)) {
                    ML.cmd = cmd;
                    return ML.cmd;
                }
            }
            for (Cmd cmd : ML.queueP2) {
                if (!ML.blacklistedClients.contains(cmd.clientId)) {
                    ML.cmd = cmd;
                    return ML.cmd;
                }
            }
            ML.blacklistedClients.clear();
            ML.cmd = getNextCmd();
            return ML.cmd;
        }
    }

    private boolean stopRequested() {
        synchronized (ML) {
            return ML.stopRequested;
        }
    }

    /**
     * Adds to queueP1 when priority1 is true, otherwise to queueP2. A command with a non-null
     * uniqueId replaces the first matching command in that same list at its position, so an update
     * keeps its place in line; otherwise it goes to the end. Commands added before start() are
     * logged and discarded.
     */
    public static synchronized void add(boolean priority1, Cmd cmd) {
        if (INSTANCE == null) {
            L.e("add queue not started");
            return;
        }
        synchronized (INSTANCE.ML) {
            List<Cmd> queue;
            if (priority1)
                queue = INSTANCE.ML.queueP1;
            else
                queue = INSTANCE.ML.queueP2;
            int idx = -1;
            if (cmd.uniqueId != null) {
                for (int i = 0; i < queue.size(); ++i) {
                    Cmd other = queue.get(i);
                    if (other.matches(cmd)) {
                        queue.remove(i);
                        idx = i;
                        break;
                    }
                }
            }
            if (idx >= 0)
                queue.add(idx, cmd);
            else
                queue.add(cmd);
        }
        // Wakes the worker from its idle sleep so the new command is picked without waiting a full
        // second.
        INSTANCE.mThread.interrupt();
    }

    public static synchronized void addP1(Cmd cmd) {
        add(true, cmd);
    }

    public static synchronized void addP2(Cmd cmd) {
        add(false, cmd);
    }

    /** Confirms that a command was executed by a client */
    public static Cmd onCmdRsp(Object clientId, Object cmdId, boolean status) {
        return onCmdRsp(clientId, cmdId, status, null);
    }

    /**
     * Confirms that a command was executed by a client
     * 
     * @return the confirmed command or 'null' (if not found)
     */
    public static Cmd onCmdRsp(Object clientId, Object cmdId, boolean status, Object rspObject) {
        // Read once so a concurrent stop() that nulls INSTANCE cannot change it partway through
        // this call.
        CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("onCmdRsp not started", clientId);
            return null;
        }

        Cmd confirmedCmd = null;
        synchronized (queue.ML) {

            Cmd cmd = queue.ML.cmd;

            if (cmd != null
                    && cmd.clientId.equals(clientId)
                    && cmd.cmdId.equals(cmdId)) {

                // we were waiting for this confirmation
                confirmedCmd = cmd;
                L.v("confirmCmd", cmdId, status);
                cmd.setRspInfo(status, rspObject);
            } else {
                L.e("confirmCmd unexpected", cmdId, "expecting", cmd);
            }
        }
        queue.mThread.interrupt();

        return confirmedCmd;
    }

    /**
     * Removes from both queues all the commands that match the clientId.
     */
    public static int clearClient(Object clientId) {
        CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("clearClient queue not started");
            return 0;
        }
        int total = 0;
        synchronized (queue.ML) {
            // Iterator.remove lets matching entries be dropped mid-walk without a
            // ConcurrentModificationException.
            Iterator<Cmd> it = queue.ML.queueP1.iterator();
            while (it.hasNext()) {
                if (it.next().clientId.equals(clientId)) {
                    it.remove();
                    ++total;
                }
            }
            it = queue.ML.queueP2.iterator();
            while (it.hasNext()) {
                if (it.next().clientId.equals(clientId)) {
                    it.remove();
                    ++total;
                }
            }
        }
        return total;
    }

    /** Clears the first priority commands */
    public static synchronized void clearP1() {
        if (INSTANCE == null) {
            L.e("clearP1 queue not started");
            return;
        }
        synchronized (INSTANCE.ML) {
            L.i("clearP1", INSTANCE.ML.queueP1.size());
            INSTANCE.ML.queueP1.clear();
        }
    }

    /** Clears the second priority commands */
    public static synchronized void clearP2() {
        if (INSTANCE == null) {
            L.e("clearP2 queue not started");
            return;
        }
        synchronized (INSTANCE.ML) {
            L.i("clearP2", INSTANCE.ML.queueP2.size());
            INSTANCE.ML.queueP2.clear();
        }
    }

    /**
     * A start() after stop() builds a fresh instance with a new thread; the old thread exits once
     * it sees its own instance's flag.
     */
    public static synchronized void start() {
        if (INSTANCE == null) {
            L.i("start");
            INSTANCE = new CmdQueue();
            INSTANCE.mThread.start();
        } else {
            L.e("start already started");
        }
    }

    /**
     * The flag and the emptied lists are set under ML before the interrupt ends any idle sleep, so
     * the worker exits at its next loop check. A response wait already in progress runs on until
     * its timeout, because the flag is checked only at the top of the loop.
     */
    public static synchronized void stop() {
        if (INSTANCE != null) {
            L.i("stop");
            synchronized (INSTANCE.ML) {
                INSTANCE.ML.stopRequested = true;
                INSTANCE.ML.queueP1.clear();
                INSTANCE.ML.queueP2.clear();
            }
            INSTANCE.mThread.interrupt();
            INSTANCE = null;
        } else {
            L.e("stop already stopped");
        }
    }

    /**
     * Private, so instances come only from start().
     */
    private CmdQueue() {
    }
}
