package com.galvitro.util;

/**
 * Checked exception carrying only a message that describes a storage failure.
 */
public class StorageException extends Exception {
    /**
     * constructor
     *
     * @param message error message
     */
    public StorageException(String message) {
        super(message);
    }
}
