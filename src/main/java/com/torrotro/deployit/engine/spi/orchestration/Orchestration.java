package com.torrotro.deployit.engine.spi.orchestration;

import java.io.Serializable;

/**
 * A node of an orchestration tree, with a description shown for the part of the plan it becomes.
 */
public abstract class Orchestration implements Serializable {
    private final String description;

    protected Orchestration(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
