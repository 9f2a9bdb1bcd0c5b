package com.torrotro.deployit.plugin.api.flow;

/** A step that asks for artifacts to be staged before the task runs. */
public interface StageableStep extends Step {
    void requestStaging(StagingContext ctx);
}
