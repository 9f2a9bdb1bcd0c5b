/*
 * Creates a JDBC datasource at a WAS scope through a wsadmin Jython script. The datasource
 * properties are checked when the step is built, so an incomplete definition fails while the plan
 * is being resolved rather than during execution. When run, the step passes every datasource
 * property, followed by the cell name and the scope identifiers, as positional string arguments.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasDataSource;
import com.torrotro.deployit.plugin.was.ci.WasScope;

public class CreateWasDataSourceStep extends WasStepBase {
    public static final String CREATE_DATASOURCE_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-datasource.py";

    private WasDataSource wasDataSource;
    private WasScope target;

    public CreateWasDataSourceStep(WasDataSource wasDataSource, WasScope target) {
        super(target.getCell());
        this.wasDataSource = wasDataSource;
        this.target = target;

        // If there is no URL (null or empty), the database name, server name and a port above zero
        // are all required. For example, no URL with name "db", server "h" and port 0 throws,
        // because 0 is not above zero. Any non-empty URL skips the check.
        if ((wasDataSource.getUrl() == null || "".equals(wasDataSource.getUrl())) &&
                ((wasDataSource.getDatabaseName() == null || "".equals(wasDataSource.getDatabaseName())) ||
                        (wasDataSource.getDatabaseServerName() == null || "".equals(wasDataSource.getDatabaseServerName())) ||
                        wasDataSource.getDatabasePortNumber() <= 0))
            throw new ResolutionException("You have not specified a URL for non-Oracle datasource " + wasDataSource.getLabel()
            + ". This requires specifying all three properties databaseName, databaseServerName, and databasePortNumber");

        setDescription("Create datasource " + wasDataSource + " on " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Sixteen positional arguments; their order must match what the script expects. The port
        // and the statement cache size are turned into strings here.
        return executeWsadminJythonScriptResource(ctx, CREATE_DATASOURCE_SCRIPT_RESOURCE_PATH,
                wasDataSource.getName(),
                wasDataSource.getDescription(),
                wasDataSource.getJndiName(),
                wasDataSource.getProvider(),
                wasDataSource.getDataStoreHelperClass(),
                wasDataSource.getUrl(),
                wasDataSource.getDatabaseName(),
                wasDataSource.getDatabaseServerName(),
                Integer.toString(wasDataSource.getDatabasePortNumber()),
                wasDataSource.getUsername(),
                wasDataSource.getPassword(),
                Integer.toString(wasDataSource.getStatementCacheSize()),
                cell.getCellName(),
                target.getWasConfigIdType(),
                target.getName(),
                target.getShortTypeDescription()) == 0;
    }

    /**
     * Exposes the datasource this step will create.
     */
    public WasDataSource getWasDataSource() {
        return wasDataSource;
    }

    /**
     * Exposes the scope the datasource is created at.
     */
    public WasScope getTarget() {
        return target;
    }
}
