/*
 * For each shared library modified in the deployment, finds artifacts on the library's container
 * whose types are listed in its runtimeDependenciesTypes property and whose sharedLibraries
 * property holds the library. Artifacts already present in the current deltas are skipped. Each
 * remaining artifact is read from the repository and gets stop, undeploy, deploy and start steps,
 * driven by RuntimeDelta objects built here rather than taken from the deployment.
 */
package com.torrotro.deployit.plugin.wls.contributor;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedArtifact;
import com.torrotro.deployit.plugin.wls.deployed.ExtensibleDeployedSharedLibrary;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Predicates.and;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.MODIFY;
import static com.torrotro.deployit.plugin.wls.contributor.Predicates2.deltaOf;
import static com.torrotro.deployit.plugin.wls.contributor.Predicates2.extractDeployed;
import static com.torrotro.deployit.plugin.wls.contributor.Predicates2.instanceOf;
import static com.torrotro.deployit.plugin.wls.contributor.Predicates2.operationIs;

public class RefreshSharedLibRuntimeDependencies {

    private static final Logger logger = LoggerFactory.getLogger(RefreshSharedLibRuntimeDependencies.class);

    @Contributor
    public static void handleRuntimeDepenencies(Deltas deltas, DeploymentPlanningContext ctx) {
        // Keeps deltas whose operation is MODIFY and whose deployed is of the extensible shared
        // library type, then maps each one to its deployed item.
        final Iterable<Deployed<?,?>> modifiedSharedLibs = transform(
                filter(deltas.getDeltas(),
                        and(
                                operationIs(MODIFY),
                                deltaOf(Type.valueOf(ExtensibleDeployedSharedLibrary.class))
                        )
                ),
                extractDeployed());
        for (Deployed<?,?> sharedLib : modifiedSharedLibs) {
            List<Deployed> dependentArtifacts = searchDependentArtifacts(sharedLib, ctx);
            logger.debug("dependentArtifacts: " + dependentArtifacts);
            Iterable<Deployed> runtimeDependenciesDeployedArtifacts=filter(dependentArtifacts, new Predicate<Deployed>() {

                @Override
                public boolean apply(Deployed deployedArtifact) {
                    // Artifacts already in the deltas are left out, so no second set of steps is
                    // planned for them here.
                    if(isArtifactInCurrentDeployment(deltas, deployedArtifact)) {
                        return false;
                    }
                    // A missing sharedLibraries property yields null and this call then throws.
                    List<ConfigurationItem> sharedLibraries = (List<ConfigurationItem>) deployedArtifact.getProperty("sharedLibraries");
                    return sharedLibraries.contains(sharedLib);
                }

            });
            for (Deployed deployed : runtimeDependenciesDeployedArtifacts) {
                logger.debug("{}({}) Operation.MODIFY", deployed.getId(), deployed.getType());

                // The artifact is read again from the repository by id, and that copy drives every
                // step that follows.
                ExtensibleDeployedArtifact artifact = (ExtensibleDeployedArtifact) ctx.getRepository()
                        .read(deployed.getId());

                // The destroy delta carries the artifact as previous with no deployed; stopping
                // comes before undeploying.
                Delta destroyArtifact = new RuntimeDelta(Operation.DESTROY, artifact, null);
                artifact.stopApplication(ctx, destroyArtifact);
                artifact.destroyArtifact(ctx, destroyArtifact);

                // The create delta carries the same artifact as deployed with no previous, so it
                // is redeployed unchanged and then started.
                Delta createArtifact = new RuntimeDelta(Operation.CREATE, null, artifact);
                artifact.deployArtifact(ctx, createArtifact);
                artifact.startApplication(ctx, createArtifact);

            }
        }
    }
    
    /**
     * Destroy deltas have no deployed, so their previous item is used; only extensible artifacts
     * are compared, by id.
     */
    private static boolean isArtifactInCurrentDeployment(Deltas deltas, Deployed dependentArtifact) {
        Iterable<Deployed<?, ?>> deploymentArtifacts = Iterables.filter(Iterables.transform(
                deltas.getDeltas(),
                new Function<Delta, Deployed<?, ?>>() {
                    @Override
                    public Deployed<?, ?> apply(Delta delta) {
                        // For example, a delta removing "app1" returns its previous item, so
                        // "app1" still counts as part of the deployment.
                        return delta.getDeployed() != null ? delta.getDeployed() : delta.getPrevious();
                    }
                }),
                instanceOf(Type.valueOf(ExtensibleDeployedArtifact.class)));
        return Iterables.any(deploymentArtifacts, new Predicate<Deployed>() {

            @Override
            public boolean apply(Deployed deploymentArtifact) {
                return dependentArtifact.getId().equals(deploymentArtifact.getId());
            }
        });
    }

    /**
     * Runs one repository search per listed type, passing the library's container id, and
     * concatenates the results; a null type list makes the loop throw.
     */
    private static List<Deployed> searchDependentArtifacts(Deployed deployed, DeploymentPlanningContext context) {
        ImmutableList.Builder builder = new ImmutableList.Builder();
        Repository repository = context.getRepository();
        List<String> runtimeDependenciesTypes=(List<String>) deployed.getProperty("runtimeDependenciesTypes");
        for (String type : runtimeDependenciesTypes) {
            builder.addAll(repository.search(Type.valueOf(type), deployed.getContainer().getId()));
        }
        return builder.build();
    }
    
    /**
     * Plain holder implementing Delta; its operation, previous and deployed values are fixed at
     * construction.
     */
    public static class RuntimeDelta implements Delta {
        private Operation operation;
        private Deployed previous;
        private Deployed deployed;

        public RuntimeDelta(Operation operation, Deployed previous, Deployed deployed) {
            this.operation = operation;
            this.previous = previous;
            this.deployed = deployed;
        }

        @Override
        public Operation getOperation() {
            return operation;
        }

        @Override
        public Deployed<?, ?> getPrevious() {
            return previous;
        }

        @Override
        public Deployed<?, ?> getDeployed() {
            return deployed;
        }

    }
}
