package com.sec.android.securestorage;

/**
 * This custom exception indicate usage errors or internal runtime errors.
 */
public class SecureStorageException extends Exception {

    public SecureStorageException() {
    }

    /**
     * Keeps the text as the getMessage value; the no-argument constructor leaves it null.
     */
    public SecureStorageException(String string) {
        super(string);
    }

}
