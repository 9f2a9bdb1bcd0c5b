/*
 * Receives step and task execution state change events; extends Serializable, so implementations
 * can be serialized.
 */
package com.torrotro.deployit.engine.spi.execution;

import java.io.Serializable;

public interface ExecutionStateListener extends Serializable {

    void stepStateChanged(StepExecutionStateEvent event);

    void taskStateChanged(TaskExecutionStateEvent event);
}
