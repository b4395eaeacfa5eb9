package com.valdanex.util;

/**
 * A result that arrives later, handed on to whoever waits for it.
 */
public interface PendingResult<T> {
    void finishWithResult(T result);
}
