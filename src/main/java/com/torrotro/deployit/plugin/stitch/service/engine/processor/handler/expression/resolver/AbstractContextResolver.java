package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.expression.resolver;

import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext;
import com.torrotro.deployit.plugin.stitch.service.engine.context.InputContext;

/** Base of the expression utilities; each is built per evaluation with the deployment and input contexts. */
public abstract class AbstractContextResolver {
    protected final DeploymentContext deploymentContext;
    protected final InputContext inputContext;

    protected AbstractContextResolver(DeploymentContext deploymentContext, InputContext inputContext) {
        this.deploymentContext = deploymentContext;
        this.inputContext = inputContext;
    }
}
