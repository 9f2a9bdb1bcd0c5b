/*
 * Marks a group of orchestrations to run side by side; it adds no state to CompositeOrchestration.
 */
package com.torrotro.deployit.engine.spi.orchestration;

import java.util.List;

/** Pieces run side by side. */
public class ParallelOrchestration extends CompositeOrchestration {
    public ParallelOrchestration(String description, List<? extends Orchestration> pieces) {
        super(description, pieces);
    }
}
