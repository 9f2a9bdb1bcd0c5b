package com.torrotro.deployit.plugin.api.validation;

/** Collects the errors a validator finds. */
public interface ValidationContext {
    /** Reports an error; the message is a String.format pattern for the params. */
    void error(String message, Object... params);
}
