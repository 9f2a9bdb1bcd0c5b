/*
 * Static factories for orchestration trees. Interleaved leaves wrap a list of deltas, and serial
 * and parallel nodes wrap child orchestrations. Each kind has a form with a description and a form
 * without one.
 */
package com.torrotro.deployit.engine.spi.orchestration;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;

import java.util.Arrays;
import java.util.List;

/**
 * Builds orchestration trees for orchestrators.
 */
public final class Orchestrations {
    private Orchestrations() {
    }

    /**
     * Without a description argument, the node is built with a null description.
     */
    public static InterleavedOrchestration interleaved(List<Delta> deltas) {
        return new InterleavedOrchestration(null, deltas);
    }

    public static InterleavedOrchestration interleaved(String description, List<Delta> deltas) {
        return new InterleavedOrchestration(description, deltas);
    }

    public static SerialOrchestration serial(List<? extends Orchestration> pieces) {
        return new SerialOrchestration(null, pieces);
    }

    /**
     * Arrays.asList only wraps the varargs array, but the CompositeOrchestration constructor
     * copies the pieces into its own unmodifiable list, so later writes to the array do not reach
     * the tree.
     */
    public static SerialOrchestration serial(String description, Orchestration... pieces) {
        return new SerialOrchestration(description, Arrays.asList(pieces));
    }

    public static ParallelOrchestration parallel(List<? extends Orchestration> pieces) {
        return new ParallelOrchestration(null, pieces);
    }

    public static ParallelOrchestration parallel(String description, Orchestration... pieces) {
        return new ParallelOrchestration(description, Arrays.asList(pieces));
    }
}
