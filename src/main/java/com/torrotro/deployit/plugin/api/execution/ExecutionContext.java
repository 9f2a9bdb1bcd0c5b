package com.torrotro.deployit.plugin.api.execution;

/** What a running step may use: the step log and attributes shared by the steps of a task. */
public interface ExecutionContext {
    void logOutput(String output);

    void logError(String error);

    void logError(String error, Throwable t);

    Object getAttribute(String name);

    /** A value that is an ExecutionContextListener is told when the context is destroyed. */
    void setAttribute(String name, Object value);
}
