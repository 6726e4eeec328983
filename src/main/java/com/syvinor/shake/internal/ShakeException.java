package com.syvinor.shake.internal;

/**
 * Used to handle Shake errors.
 */
public class ShakeException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public ShakeException(String message) {
        super(message);
    }
}
