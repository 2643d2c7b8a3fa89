/*
 * Defines a confirmation procedure. requestConfirmation starts it with a role, app name, app UUID
 * and device name, and requestReconfirmation repeats it. Listeners see each State change together
 * with an Error, plus a separate callback when the user accepts. The getters expose the current
 * state, the role, the names, the UUID and the last error.
 */
package com.prinonor.connector.capabilities;

import java.util.UUID;

public interface ConfirmConnection extends Capability {
    public enum State {
        ACCEPTED,
        FAILED,
        READY,
        REJECTED,
        WAITING_SETUP,
        WAITING_USER_CONFIRMATION;
    
        /**
         * Only the two WAITING states count as busy. READY, ACCEPTED, REJECTED and FAILED do not.
         */
        public boolean isBusy() {
            return((this==WAITING_SETUP) || (this==WAITING_USER_CONFIRMATION));
        }
    }
    
    public enum Role {
        ADMIN((byte)0x01), MASTER((byte)0x00);
        
        private final byte code;
        
        /**
         * The int argument is narrowed to a byte, which keeps only its low eight bits.
         */
        private Role(int code) {
            this.code = (byte)code;
        }
        
        public byte getCode() {
            return code;
        }
    }
    
    public enum Error {
        CONNECTION_ID_MISMATCH,
        DEVICE_ERROR,
        TIMEOUT
    }
    
    public interface Listener {
        void onConfirmationProcedureStateChange(State newState, Error error);
        void onUserAccept();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    
    public Error getLastError();
    public String getAppName();
    public UUID getAppUuid();
    public State getState();
    public String getDeviceName();
    public Role getRole();
    
    public boolean requestConfirmation(Role role, String appName, UUID appUuid, String deviceName);
    public boolean requestReconfirmation();
}
