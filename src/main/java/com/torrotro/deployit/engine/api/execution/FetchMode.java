package com.torrotro.deployit.engine.api.execution;

/**
 * How much of a task a listing returns: the task alone, or the task with its blocks and steps.
 */
public enum FetchMode {
    SUMMARY, FULL
}
