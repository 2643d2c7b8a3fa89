package com.prinonor.connector.capabilities;

import com.prinonor.common.datatypes.TimePeriod;

/**
 * The connection state of a sensor and how long it has been in it.
 */
public interface Connection extends Capability {

    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    public interface Listener {
        void onStateChanged(State newState, State oldState);
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);

    public State getConnectionState();
    public boolean isConnected();

    /**
     * The time since the state was last reported.
     */
    public TimePeriod getConnectionStateTime();
}
