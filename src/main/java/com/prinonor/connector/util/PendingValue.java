package com.prinonor.connector.util;

/**
 * A value that should be confirmed before it is actually assigned.
 * This class allows a such logic
 * <ul>
 * <li>A value is stored as 'pending'
 * <li>The value is actually changed only after 'confirm' has been called.
 * </ul>
 * 
 * @param <T> the type of the value
 */
public class PendingValue<T> {

    private T pending;
    private T confirmed;

    /** Sets the pending value to the confirmed value */
    public synchronized void confirm() {
        // Copies whatever is pending, null included, so confirm() without a prior pending() clears
        // the confirmed value.
        confirmed = pending;
        pending = null;
    }

    /** Sets the confirmed value */
    public synchronized void confirm(T value) {
        confirmed = value;
        pending = null;
    }

    /** Stores the pending value for confirmation */
    public synchronized void pending(T value) {
        pending = value;
    }

    /**
     * Gets the confirmed value, or null if no value set
     * @return The confirmed value
     */
    public synchronized T getConfirmed() {
        return confirmed;
    }

    /**
     * Whether or not a value was confirmed.
     * @return true if the pending value was confirmed
     */
    public synchronized boolean isConfirmed() {
        // A confirmed null counts as unconfirmed, so null cannot serve as a real value.
        return confirmed != null;
    }
}
