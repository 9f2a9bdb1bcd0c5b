package com.torrotro.xltest.repository;

/** A script of a configuration item that failed. */
public class ScriptExecutionException extends Exception {
    public ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
