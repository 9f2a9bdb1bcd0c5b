package com.torrotro.deployit.booter.local.utils;

import java.lang.reflect.InvocationTargetException;

/** Helpers for reflective calls. */
public class ReflectionUtils {
    /**
     * The exception to throw for a failed reflective call: the cause itself when it is unchecked, else the cause
     * wrapped with the message. Errors are rethrown.
     */
    public static RuntimeException handleInvocationTargetException(InvocationTargetException e, String message) {
        Throwable cause = e.getCause();
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(message, cause);
    }
}
