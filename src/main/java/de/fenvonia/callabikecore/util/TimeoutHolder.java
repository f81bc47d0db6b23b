package de.fenvonia.callabikecore.util;

import java.io.Serializable;

/**
 * Value holder that will remove value when it is outdated according to current time
 *
 * @param <T> the type for value holding
 */
public class TimeoutHolder<T extends Serializable> implements Serializable
{
    private static final long serialVersionUID = -3763092769350323291L;
    
    private static final long DEFAULT_TIMEOUT = 1000L * 60L * 15L; // 15m
    
    private T valueHolder;
    /**
     * Expiry counts from construction, not from the last read.
     */
    private long creationTime;
    private long timeout;

    
    /**
     * Creates the holder with default timeout
     *
     * @param value value to hold
     */
    public TimeoutHolder(T value)
    {
        this(value, DEFAULT_TIMEOUT);
    }
    
    /**
     * Creates the holder with custom timeout
     *
     * @param value value to hold
     * @param timeoutMilliseconds timeout in milliseconds
     */
    public TimeoutHolder(T value, long timeoutMilliseconds)
    {
        this.valueHolder = value;
        this.creationTime = System.currentTimeMillis();
        this.timeout = timeoutMilliseconds;
    }
    
    /**
     * 
     * @return true if current time reached timeout from holder creation time, false otherwise
     */
    public boolean isTimedOut()
    {
        // The comparison is strict, so the value is still returned at exactly creationTime +
        // timeout. Because this uses wall-clock time, changing the device clock shifts the expiry.
        return System.currentTimeMillis() > (creationTime + timeout);
    }
    
    /**
     * 
     * @return the value if it is considered not outdated, null otherwise
     */
    public T getValue()
    {
        // A timed-out value stays in the field and is still serialized; only this getter hides it.
        // A held null looks the same as a timeout.
        return (isTimedOut()) ? null : valueHolder;
    }
    
}
