/*
 * A step with a caller-given order that reads the web server item's "host" and "pluginConfigPath"
 * properties. It opens one connection to the cell host and one to that web server host, then
 * copies the cell's plugin file between them to the target path. Both connections close when the
 * try block ends, on success or on exception.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.was.container.Cell;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

/** Copies the cell's global web server plugin configuration to the plugin configuration path of a web server on its host. */
@SuppressWarnings("serial")
public class GlobalWebServerPluginConfigurationCopyStep implements Step {
    private final int order;
    private final Cell cell;
    private final BaseConfigurationItem webserver;

    public GlobalWebServerPluginConfigurationCopyStep(int order, Cell cell, BaseConfigurationItem webserver) {
        this.order = order;
        this.cell = cell;
        this.webserver = webserver;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getDescription() {
        return String.format("Copy global web server plugin configuration of '%s' to '%s'", cell.getName(), webserver.getName());
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Looked up by property name, so the web server item must carry both properties; their
        // types follow from the assignment targets.
        Host host = webserver.getProperty("host");
        String target = webserver.getProperty("pluginConfigPath");
        try (OverthereConnection from = cell.getCellHost().getConnection(); OverthereConnection to = host.getConnection()) {
            OverthereFile file = to.getFile(target);
            // Creates any missing directories of the target path first, so the copy has a parent
            // directory to write into.
            file.getParentFile().mkdirs();
            from.getFile(cell.getPluginFilePath()).copyTo(file);
            ctx.logOutput("Copied " + cell.getPluginFilePath() + " to " + target + " on " + host.getName());
            return StepExitCode.SUCCESS;
        }
    }
}
