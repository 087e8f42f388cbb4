package com.fenremex.security.exception;

/**
 * Failure of the scanning engine or of one of its database operations.
 */
public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }
}
