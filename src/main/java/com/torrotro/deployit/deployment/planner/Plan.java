package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A part of a deployment plan, with a description and the listeners the planning added for its execution.
 */
public abstract class Plan implements Serializable {
    private final String description;
    private final Set<ExecutionStateListener> listeners = new LinkedHashSet<>();

    protected Plan(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Set<ExecutionStateListener> getListeners() {
        return listeners;
    }
}
