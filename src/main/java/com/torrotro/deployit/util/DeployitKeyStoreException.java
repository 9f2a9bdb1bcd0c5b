package com.torrotro.deployit.util;

/** The repository key store could not be created, read or opened with the given password. */
public class DeployitKeyStoreException extends RuntimeException {
    public DeployitKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
