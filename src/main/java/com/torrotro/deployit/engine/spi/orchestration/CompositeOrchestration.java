package com.torrotro.deployit.engine.spi.orchestration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Orchestrations grouped into one, run one after another ({@link SerialOrchestration}) or side by side
 * ({@link ParallelOrchestration}).
 */
public abstract class CompositeOrchestration extends Orchestration {
    private final List<Orchestration> pieces;

    protected CompositeOrchestration(String description, List<? extends Orchestration> pieces) {
        super(description);
        this.pieces = Collections.unmodifiableList(new ArrayList<>(pieces));
    }

    public List<Orchestration> getPieces() {
        return pieces;
    }
}
