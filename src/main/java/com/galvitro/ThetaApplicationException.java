/*
 * Checked exception for application errors, carrying a message and optionally the underlying
 * cause.
 */
package com.galvitro;

/**
 * Handles exceptions in the THETA application.
 */
public class ThetaApplicationException extends Exception {

    public ThetaApplicationException(String message) {
        super(message);
    }

    public ThetaApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

}
