package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.engine.spi.command.util.Update;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;
import java.util.List;

/**
 * Create or update several configuration items at once; an update without a previous item creates it.
 */
public class UpdateCisCommand extends RepositoryBaseCommand {
    private final List<Update> updates;
    private final SCMTraceabilityData scmTraceabilityData;

    public UpdateCisCommand(List<Update> updates) {
        this(updates, null);
    }

    /** With the source-control data (or null) that the changed items are traced to. */
    public UpdateCisCommand(List<Update> updates, SCMTraceabilityData scmTraceabilityData) {
        this.updates = updates;
        this.scmTraceabilityData = scmTraceabilityData;
    }

    public SCMTraceabilityData getScmTraceabilityData() {
        return scmTraceabilityData;
    }

    public List<Update> getUpdates() {
        return updates;
    }
}
