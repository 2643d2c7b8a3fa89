/*
 * Pairs a value with the TimeInstant it belongs to, in two final references set once by the
 * constructor. Equality and hashing cover both fields, and either may be null.
 */
package com.prinonor.common.datatypes;

public class Timed<T>
{
    private final TimeInstant time;
    private final T value;

    public Timed(TimeInstant time, T value)
    {
        this.time = time;
        this.value = value;
    }

    public TimeInstant getTime()
    {
        return time;
    }

    public T getValue()
    {
        return value;
    }

    @Override public String toString()
    {
        return "Timed [time=" + time + ", value=" + value + "]";
    }

    @Override public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, which matches equals treating two nulls as equal.
        result = prime * result + ((time == null) ? 0 : time.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @SuppressWarnings("rawtypes") @Override public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // The raw cast is needed because T is erased; values of unrelated types are compared
        // through value.equals.
        Timed other = (Timed) obj;
        if (time == null)
        {
            if (other.time != null) return false;
        }
        else if (!time.equals(other.time)) return false;
        if (value == null)
        {
            if (other.value != null) return false;
        }
        else if (!value.equals(other.value)) return false;
        return true;
    }
}
