/*
 * Plans a stop and a start of each container targeted by a changed resource or copied artifact
 * whose restartTarget property is true. gatherTargets keeps the non-NOOP deltas of wls.Resource or
 * wls.CopiedArtifact types and collects their deployeds. The contributor method keeps the
 * deployeds that ask for a restart and maps each one to a container. It keeps the highest
 * createOrder per container, then adds stop and start steps for each container at that order plus
 * SHIFT_RESTART_ORDERS.
 */
package com.torrotro.deployit.plugin.wls.contributor;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.wls.container.JmsServer;
import com.torrotro.deployit.plugin.wls.container.WlsContainer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Predicates.and;
import static com.google.common.base.Predicates.not;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.plugin.wls.contributor.Predicates2.deltaOf;
import static com.torrotro.deployit.plugin.wls.contributor.Predicates2.operationIs;

/**
 * Restarts the servers targeted by deployed resources or copied artifacts that request a restart.
 */
public class DeployedAndCopiedArtifactLifeCycleContributor {

    /**
     * Added to a container's highest createOrder, so its restart steps get an order one above it;
     * for example, 60 gives 61.
     */
    static final int SHIFT_RESTART_ORDERS = 1;

    @Contributor
    public void restartAfterDeployResourcesOrCopiedArtifact(Deltas deltas, DeploymentPlanningContext result) {
        Set<Deployed<?, ?>> restartableDeployed = Sets.filter(gatherTargets(deltas.getDeltas()), new Predicate<Deployed<?, ?>>() {
            @Override
            public boolean apply(Deployed<?, ?> deployed) {
                // Only deployeds whose restartTarget property is true lead to a restart of their
                // container.
                boolean restartTarget = (boolean) deployed.getProperty("restartTarget");
                return restartTarget;
            }
        });
        logger.debug("restartable deployeds {}", restartableDeployed);
        Map<WlsContainer, Integer> ordersByContainer = newHashMap();

        for (Deployed<?, ?> target : restartableDeployed) {
            int createOrder = (int) target.getProperty("createOrder");
            WlsContainer container;
            // A deployed on a JmsServer is restarted through the server that hosts it, so it
            // shares a map key with deployeds placed directly on that server. Any other container
            // is cast to WlsContainer.
            if (target.getContainer() instanceof JmsServer) {
                JmsServer server = (JmsServer) target.getContainer();
                container = server.getServer();
            } else {
                container = (WlsContainer) target.getContainer();
            }
            // Each container starts at 0, so a container whose deployeds all have negative
            // createOrders restarts at order 0 + 1.
            if (!ordersByContainer.containsKey(container)) {
                ordersByContainer.put(container, 0);
            }

            // Keeps the maximum per container; createOrders 40 and 60 on one container give 60, so
            // one restart covers both deployeds.
            if (createOrder > ordersByContainer.get(container)) {
                ordersByContainer.put(container, createOrder);
            }
        }

        // For each container, builds a list with its stop steps followed by its start steps, both
        // at the same shifted order. transformEntries returns a lazy view, so the lists are built
        // when the loop below iterates it.
        Collection<List<Step>> steps = Maps.transformEntries(ordersByContainer, new Maps.EntryTransformer<WlsContainer, Integer, List<Step>>() {
            @Override
            public List<Step> transformEntry(WlsContainer container, Integer order) {
                logger.debug("create stop/start step for {} --> {} ", container, order);
                ImmutableList.Builder<Step> builder = new ImmutableList.Builder<Step>();
                builder.addAll(LifeCycleContributor.stopContainer(container, order + SHIFT_RESTART_ORDERS));
                builder.addAll(LifeCycleContributor.startContainer(container, order + SHIFT_RESTART_ORDERS));
                return builder.build();
            }
        }).values();


        // The containers come from a HashMap, so their step lists are added in no fixed order.
        for (List<Step> step : steps) {
            result.addSteps(step);
        }
    }

    /**
     * Returns a set, so a deployed that appears in more than one delta is counted once.
     */
    private static Set<Deployed<?, ?>> gatherTargets(List<Delta> operations) {
        logger.trace("DeployedAndCopiedArtifactLifeCycleContributor.gatherTargets");
        Type resourcesType = DescriptorRegistry.getDescriptor("wls.Resource").getType();
        Type copiedArtifactType = DescriptorRegistry.getDescriptor("wls.CopiedArtifact").getType();
        // NOOP deltas are dropped, and only deltas of the two types or their subtypes remain.
        Iterable<Delta> filter = Iterables.filter(operations, and(not(operationIs(Operation.NOOP)),
                Predicates.or(deltaOf(resourcesType),
                        deltaOf(copiedArtifactType))));

        // A destroy delta has no new deployed, so its previous one is taken.
        Iterable<Deployed<?, ?>> transform = Iterables.transform(filter, new Function<Delta, Deployed<?, ?>>() {
            @Override
            public Deployed<?, ?> apply(Delta delta) {
                return delta.getDeployed() != null ? delta.getDeployed() : delta.getPrevious();
            }
        });
        Set<Deployed<?, ?>> deployeds = newHashSet(transform);
        logger.debug("deployed {}", deployeds);
        return deployeds;
    }

    /**
     * Static so that both the static gatherTargets and the contributor method can use it.
     */
    protected final static Logger logger = LoggerFactory.getLogger(DeployedAndCopiedArtifactLifeCycleContributor.class);
}
