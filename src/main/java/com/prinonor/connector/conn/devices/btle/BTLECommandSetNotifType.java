package com.prinonor.connector.conn.devices.btle;

/**
 * What a client characteristic configuration write asks for.
 */
public enum BTLECommandSetNotifType {
    NOTIF,
    INDIC,
    DISABLE;

    /**
     * Whether local delivery of the characteristic's updates is switched on.
     */
    public boolean isEnabled() {
        return this != DISABLE;
    }
}
