package de.fenvonia.callabike.util;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Generic holder class that can store a value within a separate valueHolder for a certain period of
 * time. Once this period is elapsed, the requested valueHolder can no longer be returned.
 *
 * @param <T> an type of any look up key datastructure
 */
public class TimeoutHolder<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = -3763092769350323291L;

    private static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(15);

    private T valueHolder;

    private long timeout;

    private long creationTime;

    /**
     * Creates a valueHolder container with the provided valueHolder and a default timeout of
     * {@link TimeoutHolder#DEFAULT_TIMEOUT}.
     *
     * @param key - the valueHolder to be stored in this container.
     */
    public TimeoutHolder(T key) {
        this(key, DEFAULT_TIMEOUT);
    }

    /**
     * Creates a valueHolder container with the provided valueHolder and timeout values.
     *
     * @param key - the valueHolder to be stored in this container.
     * @param timeout - the timeout in millis.
     */
    public TimeoutHolder(T key, long timeout) {
        this.valueHolder = key;
        // Wall-clock time. It survives serialization, so time spent serialized counts toward the
        // timeout.
        this.creationTime = System.currentTimeMillis();
        this.timeout = timeout;
    }

    /**
     * Checks if the valueHolder was expired.
     *
     * @return true if this container created with respective timeout elapsed, false otherwise.
     */
    public boolean isTimedOut() {
        // Strictly greater, so the exact boundary still counts as valid. A timeout near
        // Long.MAX_VALUE overflows the sum and times out at once.
        return System.currentTimeMillis() > creationTime + timeout;
    }

    /**
     * Provides a way to get a valueHolder from this container.
     *
     * @return the valueHolder if the current timeout is NOT elapsed or null otherwise.
     */
    public T getValue() {
        // Null means either expired or a stored null; callers cannot tell which.
        return isTimedOut() ? null : valueHolder;
    }
}
