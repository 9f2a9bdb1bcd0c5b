/*
 * Finds the cells whose containers hold EAR or WAR modules touched by the deployment, and for each
 * one whose updateGlobalPlugin property is true calls CellTasks to update and then propagate the
 * global plugin. The static contributor method builds a fresh instance for each call and passes
 * the deltas to filterDeltas. It then reads the cells through getReferencedCells, which takes each
 * module's container cell from getEarAndWarModules.
 */
package com.torrotro.deployit.plugin.was.contributor.webserver;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.was.container.Cell;
import com.torrotro.deployit.plugin.was.container.WasContainer;
import com.torrotro.deployit.plugin.was.contributor.CollectDeployedsOfTypesContributor;
import com.torrotro.deployit.plugin.was.contributor.webserver.task.CellTasks;
import com.torrotro.deployit.plugin.was.deployed.ExtensibleDeployedArtifact;
import com.torrotro.deployit.plugin.was.util.Predicates;

import java.util.Set;

/**
 * Updates and propagates the global plugin configuration of each cell referenced by
 * the EAR or WAR modules in the deployment.
 */
public class GlobalWebServerPluginConfigurationContributor extends CollectDeployedsOfTypesContributor<ExtensibleDeployedArtifact> {

    /**
     * Cell property: only an explicit Boolean.TRUE enables the update, so a false value skips the
     * cell just as an unset one does.
     */
    private static final String CELL_UPDATE_GLOBAL_PLUGIN_PROPERTY = "updateGlobalPlugin";
    private static final Predicate<ConfigurationItem> IS_EAR_OR_WAR_MODULE = com.google.common.base.Predicates.or(
            Predicates.instanceOf(Type.valueOf("was.EarModule")),
            Predicates.instanceOf(Type.valueOf("was.WarModule"))
    );


    public GlobalWebServerPluginConfigurationContributor() {
        super(Type.valueOf(ExtensibleDeployedArtifact.class));
    }

    @Contributor
    public static void generateAndPropagateWebserverPlugin(Deltas deltas, DeploymentPlanningContext ctx) {
        // filterDeltas runs before getReferencedCells, which reads the inherited created, removed,
        // modified and noop collections.
        GlobalWebServerPluginConfigurationContributor contributor = new GlobalWebServerPluginConfigurationContributor();
        contributor.filterDeltas(deltas.getDeltas());
        for (Cell cell : contributor.getReferencedCells()) {
            // The property may be unset, in which case the cell is skipped
            if (Boolean.TRUE.equals(cell.getProperty(CELL_UPDATE_GLOBAL_PLUGIN_PROPERTY))) {
                // For each enabled cell the update call is made before the propagate call.
                CellTasks.updateGlobalPlugin(cell, ctx);
                CellTasks.propagateGlobalPlugin(cell, ctx);
            }
        }
    }

    /**
     * The result is a set, so a cell hosting several modules is handled once.
     */
    protected Set<Cell> getReferencedCells() {
        ImmutableSet.Builder<Cell> cells = ImmutableSet.builder();
        for (ExtensibleDeployedArtifact earOrWarModule : getEarAndWarModules()) {
            WasContainer container = earOrWarModule.getContainer();
            cells.add(container.getCell());
        }
        return cells.build();
    }

    /**
     * Created and removed deployeds are filtered directly. Modified and unchanged deltas are
     * chosen by their current deployed and add both previous and current, so a module moved from
     * cell A to cell B puts both cells in getReferencedCells.
     */
    private Set<ExtensibleDeployedArtifact> getEarAndWarModules() {
        ImmutableSet.Builder<ExtensibleDeployedArtifact> earAndWarModules = ImmutableSet.builder();
        earAndWarModules.addAll(Iterables.filter(Iterables.concat(deployedsCreated, deployedsRemoved), IS_EAR_OR_WAR_MODULE));

        Iterable<TypedDelta> earAndWarModuleDeltas = Iterables.filter(Iterables.concat(deployedsModified, deployedsNoop), new Predicate<TypedDelta>() {
            @Override
            public boolean apply(TypedDelta input) {
                return IS_EAR_OR_WAR_MODULE.apply(input.getDeployed());
            }
        });

        for (TypedDelta earOrWarModuleDelta : earAndWarModuleDeltas) {
            earAndWarModules.add(earOrWarModuleDelta.getPrevious());
            earAndWarModules.add(earOrWarModuleDelta.getDeployed());
        }

        return earAndWarModules.build();
    }
}
