package com.torrotro.deployit.plugin.api.deployment.planning;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;

/**
 * Records a delta as done once its step has run, optionally as another operation than the delta's own, or as a
 * named intermediate checkpoint of the delta.
 */
public class Checkpoint {
    private final Delta deltaToCheckpoint;
    private final String intermediateCheckpointName;
    private final Operation overrideOperation;

    public Checkpoint(Delta deltaToCheckpoint) {
        this(deltaToCheckpoint, null, null);
    }

    public Checkpoint(Delta deltaToCheckpoint, String intermediateCheckpointName, Operation overrideOperation) {
        this.deltaToCheckpoint = deltaToCheckpoint;
        this.intermediateCheckpointName = intermediateCheckpointName;
        this.overrideOperation = overrideOperation;
    }

    public Delta getDeltaToCheckpoint() {
        return deltaToCheckpoint;
    }

    public String getIntermediateCheckpointName() {
        return intermediateCheckpointName;
    }

    public Operation getOverrideOperation() {
        return overrideOperation;
    }
}
