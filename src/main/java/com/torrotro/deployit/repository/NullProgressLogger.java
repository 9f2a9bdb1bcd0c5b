/*
 * ProgressLogger that discards every message, for callers that want no progress output.
 */
package com.torrotro.deployit.repository;

public class NullProgressLogger implements ProgressLogger {

    @Override
    public void log(String message, Object... params) {
        // no op
    }
}
