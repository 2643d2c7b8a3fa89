/*
 * Outcome of queuing a command, where only QUEUE_COMMAND_OK means success.
 */
package com.prinonor.connector.conn.devices.btle;

public enum BTLEQueueResult {
    QUEUE_DISABLED,
    QUEUE_COMMAND_OK,
    CHAR_NOT_FOUND;

    public boolean success() {
        return this == QUEUE_COMMAND_OK;
    }
}
