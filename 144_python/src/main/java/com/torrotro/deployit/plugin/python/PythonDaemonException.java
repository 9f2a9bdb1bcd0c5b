/*
 * Unchecked failure thrown when the Python daemon exits or its output cannot be read during
 * startup.
 */
package com.torrotro.deployit.plugin.python;

public class PythonDaemonException extends RuntimeException {
    public PythonDaemonException(String s) {
        super(s);
    }

    public PythonDaemonException(String message, Throwable cause) {
        super(message, cause);
    }
}
