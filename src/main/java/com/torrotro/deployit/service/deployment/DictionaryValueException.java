/*
 * Checked exception whose message is formatted with String.format from a pattern and arguments,
 * optionally keeping a cause.
 */
package com.torrotro.deployit.service.deployment;

public class DictionaryValueException extends Exception {
    public DictionaryValueException(String msg, Object... args) {
        super(String.format(msg, args));
    }

    public DictionaryValueException(final Throwable cause, String msg, Object... args) {
        super(String.format(msg, args), cause);
    }
}
