package com.torrotro.deployit.engine.spi.execution;

/** A listener that holds server-side resources, so it stays with the master and is not sent to a worker. */
public interface NonRemotableExecutionStateListener extends ExecutionStateListener {
}
