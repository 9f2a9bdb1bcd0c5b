/*
 * A step that does no work: it logs a fixed message, always reports SUCCESS, and describes itself
 * as "Undo " plus the command name. Its order comes from the constructor and its satellite from
 * the command container's host, as in the executing step.
 */
package com.torrotro.deployit.plugin.cmd.step;

import com.torrotro.deployit.local.message.ProductName;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.cmd.deployed.DeployedCommand;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

public class NoCommandStep implements SatelliteAware {
    private final DeployedCommand command;
    private final int order;

    public NoCommandStep(int order, DeployedCommand deployedCommand) {
        this.order = order;
        this.command = deployedCommand;
    }

    @Override
    public String getDescription() {
        return "Undo " + command.getName();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logMsgOutput(ProductName.DEPLOY, "command.nocommand.step");
        return StepExitCode.SUCCESS;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public Satellite getSatellite() {
        return command.getContainer().getHost().getSatellite();
    }
}
