/*
 * Removes a data source from a WebSphere scope by running a wsadmin Jython script. The data source
 * and the scope are described purely through positional arguments. The step succeeds only when the
 * script returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasDataSource;
import com.torrotro.deployit.plugin.was.ci.WasScope;

@SuppressWarnings("UnusedDeclaration")
public class DestroyWasDataSourceStep extends WasStepBase {
    public static final String DESTROY_DATASOURCE_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-datasource.py";

    private WasDataSource wasDataSource;

    private WasScope target;

    public DestroyWasDataSourceStep(WasDataSource wasDataSource, WasScope target) {
        super(target.getCell());
        this.wasDataSource = wasDataSource;
        this.target = target;
        setDescription("Destroy datasource " + wasDataSource + "  on " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Argument order is fixed at six values: data source name, provider, cell name, then the
        // target's config id type, name and short type description.
        return (executeWsadminJythonScriptResource(ctx, DESTROY_DATASOURCE_SCRIPT_RESOURCE_PATH,
                wasDataSource.getName(),
                wasDataSource.getProvider(),
                cell.getCellName(),
                target.getWasConfigIdType(),
                target.getName(),
                target.getShortTypeDescription()
        ) == 0);
    }

}
