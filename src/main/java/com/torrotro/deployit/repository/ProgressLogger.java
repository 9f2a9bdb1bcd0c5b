package com.torrotro.deployit.repository;

/**
 * Allow a method to report progress while running.
 */
public interface ProgressLogger {
    /**
     * Template plus params; implementations may discard messages, as NullProgressLogger does.
     */
    void log(String message, Object... params);
}
