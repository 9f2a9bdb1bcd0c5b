package com.torrotro.deployit.engine.api.execution;

/**
 * A task, live or archived, as it is sent to REST clients.
 */
public interface SerializableTask extends TaskState {
}
