/*
 * Unchecked exception with message and message-plus-cause constructors, both passed straight to
 * RuntimeException.
 */
package com.torrotro.deployit.plugin.python;

public class PythonDaemonException extends RuntimeException {

    public PythonDaemonException(String message) {
        super(message);
    }

    public PythonDaemonException(String message, Throwable cause) {
        super(message, cause);
    }
}
