package com.torrotro.deployit.engine.spi.execution;

/** A listener that is not carried over to the rollback task of its task. */
public interface IgnoreOnRollbackExecutionStateListener extends ExecutionStateListener {
}
