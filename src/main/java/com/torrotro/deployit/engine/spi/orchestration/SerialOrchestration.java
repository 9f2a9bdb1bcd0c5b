package com.torrotro.deployit.engine.spi.orchestration;

import java.util.List;

/** Pieces run one after another, in the given order. */
public class SerialOrchestration extends CompositeOrchestration {
    public SerialOrchestration(String description, List<? extends Orchestration> pieces) {
        super(description, pieces);
    }
}
