package com.torrotro.deployit.engine.api.execution;

/**
 * A block of a task as the REST interface shows it.
 */
public interface BlockState {

    String getId();

    String getDescription();

    BlockExecutionState getState();

    Boolean hasSteps();

    SatelliteConnectionState getSatelliteConnectionState();
}
