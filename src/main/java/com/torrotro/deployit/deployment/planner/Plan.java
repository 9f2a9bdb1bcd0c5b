package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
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

    /** Writes the plan as an indented outline (for the log) and returns the writer. */
    public <W extends Writer> W writePlan(W writer) {
        try {
            writePlan(writer, "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer;
    }

    void writePlan(Writer writer, String indent) throws IOException {
        writer.append(indent).append(getClass().getSimpleName()).append(getDescription() == null ? "" : ": " + getDescription()).append('\n');
    }
}
