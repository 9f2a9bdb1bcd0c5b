package com.torrotro.deployit.engine.spi.orchestration;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deltas planned together: the steps of all of them are ordered by step order into one sequence.
 */
public class InterleavedOrchestration extends Orchestration {
    private final List<Delta> deltas;

    public InterleavedOrchestration(String description, List<Delta> deltas) {
        super(description);
        this.deltas = Collections.unmodifiableList(new ArrayList<>(deltas));
    }

    public List<Delta> getDeltas() {
        return deltas;
    }
}
