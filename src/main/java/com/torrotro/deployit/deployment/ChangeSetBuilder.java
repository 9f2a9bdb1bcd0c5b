/*
 * Turns delta specifications into a ChangeSet of repository create, update and delete entries.
 * Both public entry points start an empty ChangeSet and run the private per-specification walk.
 * That walk first records the deployed application according to the specification's operation,
 * then records each delta's deployed, and calls addEmbeddeds to descend recursively into
 * containment properties holding EmbeddedDeployed items. Along the way the walk also changes the
 * specification's DeployedApplication, adding each created, modified or unchanged deployed to it.
 */
package com.torrotro.deployit.deployment;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecificationWithDependencies;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.BaseProvisionedContainer;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.repository.ChangeSet;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.CREATE;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.DESTROY;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.LIST_OF_CI;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.SET_OF_CI;
import static java.util.EnumSet.of;

/**
 * Builds a {@link com.torrotro.deployit.repository.ChangeSet} based on a {@link com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification}.
 */
public class ChangeSetBuilder {
    /**
     * Embedded items of a previous and a current container are paired only by this name, not by id
     * or equality.
     */
    public static final Function<ConfigurationItem, String> CI_2_NAME_FUNCTION = new Function<ConfigurationItem, String>() {
        public String apply(ConfigurationItem configurationItem) {
            return configurationItem.getName();
        }
    };

    /**
     * Creates a {@link com.torrotro.deployit.repository.ChangeSet} based on the provided {@link com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification}.
     *
     * @param specification the delta specifications.
     * @return A {@link com.torrotro.deployit.repository.ChangeSet} describing the changes that should be made to the
     * underlying repository.
     */
    public static ChangeSet determineChanges(DeltaSpecificationWithDependencies specification) {
        // A single ChangeSet collects the entries of every specification, in the order
        // getAllDeltaSpecifications returns them.
        ChangeSet changeSet = new ChangeSet();
        for (DeltaSpecification deltaSpecification : specification.getAllDeltaSpecifications()) {
            determineChanges(changeSet, deltaSpecification);
        }
        return changeSet;
    }

    public static ChangeSet determineChanges(DeltaSpecification specification) {
        ChangeSet changeSet = new ChangeSet();
        determineChanges(changeSet, specification);
        return changeSet;
    }

    /**
     * Each delta is handled by its operation; the application entry is recorded before any of its
     * deployeds.
     */
    private static void determineChanges(ChangeSet changeSet, DeltaSpecification deltaSpecification) {
        logger.debug("Determining change set for deployed application [{}]", deltaSpecification.getDeployedApplication());
        addDeployedApplication(changeSet, deltaSpecification);
        // This object is changed in place: deployeds from CREATE, MODIFY and NOOP deltas are added
        // to it, but the previous deployed of a DESTROY delta is not.
        DeployedApplication xDeployedApplication = deltaSpecification.getDeployedApplication();
        for (Delta delta : deltaSpecification.getDeltas()) {
            // for each delta add all the embeddeds to the changeset
            switch (delta.getOperation()) {
                case CREATE:
                    changeSet.create(delta.getDeployed());
                    // A new deployed has no previous state, so null is passed and every embedded
                    // item found is created.
                    addEmbeddeds(changeSet, null, delta.getDeployed(), CREATE);
                    xDeployedApplication.addDeployed(delta.getDeployed());
                    logger.debug("The CI [{}] will be {} in the repository", delta.getDeployed().getId(), delta.getOperation());
                    break;
                // NOOP shares the MODIFY path: an unchanged deployed is still written as an
                // update, and its embeddeds are compared with the previous ones.
                case NOOP:
                case MODIFY:
                    changeSet.update(delta.getDeployed());
                    addEmbeddeds(changeSet, delta.getPrevious(), delta.getDeployed(), delta.getOperation());
                    xDeployedApplication.addDeployed(delta.getDeployed());
                    logger.debug("The CI [{}] will be {} in the repository", delta.getDeployed().getId(), delta.getOperation());
                    break;
                case DESTROY:
                    // A provisioned container is skipped entirely: no delete entry, no scan of its
                    // embeddeds and no log line.
                    if (!(delta.getPrevious() instanceof BaseProvisionedContainer)) {
                        // ProvisionedContainers are not deleted
                        changeSet.delete(delta.getPrevious());
                        // Only the previous state exists here, so it is the container that gets
                        // scanned.
                        addEmbeddeds(changeSet, delta.getPrevious(), null, DESTROY);
                        // the previous deployed is not added to the deployed application
                        logger.debug("The CI [{}] will be {} in the repository", delta.getPrevious().getId(), delta.getOperation());
                    }
                    break;
            }
        }
        logger.debug("DeployedApplication [{}] will contain the following {} deployeds: {}",
                new Object[]{xDeployedApplication, xDeployedApplication.getDeployeds().size(), xDeployedApplication.getDeployeds()}
        );
    }

    /**
     * Maps the specification's own operation onto the ChangeSet; any other operation, such as
     * NOOP, adds no entry for the application.
     */
    private static void addDeployedApplication(ChangeSet changeSet, DeltaSpecification deltaSpecification) {
        DeployedApplication deployedApplication = deltaSpecification.getDeployedApplication();
        switch (deltaSpecification.getOperation()) {
            case CREATE:
                changeSet.create(deployedApplication);
                break;
            case MODIFY:
                changeSet.update(deployedApplication);
                break;
            case DESTROY:
                changeSet.delete(deployedApplication);
                break;
        }
    }

    /**
     * Scans every embedded-collection property of one container and recurses into each embedded
     * item, so nested embeddeds at any depth are visited.
     */
    private static void addEmbeddeds(ChangeSet changeSet,
                                     EmbeddedDeployedContainer<?, ?> previous,
                                     EmbeddedDeployedContainer<?, ?> current,
                                     Operation operation) {
        // DESTROY scans previous because current is null there; every other operation scans
        // current. The chosen container must not be null, since getType is called on it straight
        // away.
        EmbeddedDeployedContainer edc = operation != DESTROY ? current : previous;

        logger.trace("Going to scan whether {}[{}] has embeddeds", edc.getType(), edc.getId());

        for(PropertyDescriptor propertyDescriptor : edc.getType().getDescriptor().getPropertyDescriptors()) {
            logger.trace("Analyzing property [{}]", propertyDescriptor.getFqn());
            // Properties that fail the containment, collection and type test are skipped, so plain
            // references to other CIs are never followed.
            if (!isEmbeddedProperty(propertyDescriptor)) {
                logger.trace("[{}] is not an embedded property", propertyDescriptor.getFqn());
                continue;
            }

            logger.debug("Determining changeset for embeddeds in property [{}] of [{}]", propertyDescriptor.getFqn(), edc.getId());

            // Only one side exists in these cases, so items are taken as they are without pairing;
            // a DESTROY only logs and recurses, while a CREATE also records a create.
            if (operation == CREATE || operation == DESTROY) {
                // The unchecked cast relies on isEmbeddedProperty having confirmed a set or list
                // of EmbeddedDeployed subtypes.
                Collection<EmbeddedDeployed> embeddeds = (Collection<EmbeddedDeployed>)propertyDescriptor.get(edc);
                if (embeddeds != null && !embeddeds.isEmpty()) {
                    for(EmbeddedDeployed embedded : embeddeds) {
                        if (operation == CREATE) {
                            changeSet.create(embedded);
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                            addEmbeddeds(changeSet, null, embedded, operation);
                        } else {
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);
                            addEmbeddeds(changeSet, embedded, null, operation);
                        }
                    }
                }
            } else { //MODIFY or NOOP
                // in MODIFY and NOOP we may have embeddeds
                Collection<EmbeddedDeployed> currentEmbeddeds = (Collection<EmbeddedDeployed>)propertyDescriptor.get(current);
                // A null collection is treated as empty so that the concatenation and the contains
                // check below work on both sides.
                currentEmbeddeds = currentEmbeddeds != null ? currentEmbeddeds : newHashSet();
                // The descriptor comes from current's type and is read from previous too, so
                // previous must be non-null in MODIFY and NOOP.
                Collection<EmbeddedDeployed> previousEmbeddeds = (Collection<EmbeddedDeployed>)propertyDescriptor.get(previous);
                previousEmbeddeds = previousEmbeddeds != null ? previousEmbeddeds : newHashSet();

                // Previous items are concatenated first, so a name present on both sides maps to
                // [previous, current]. For example, previous {a, b} and current {b, c} give a→[a],
                // b→[b old, b new], c→[c]: b is updated, c created, a deleted.
                ImmutableListMultimap<String, EmbeddedDeployed> nameToCiMap =
                        Multimaps.index(concat(previousEmbeddeds, currentEmbeddeds), CI_2_NAME_FUNCTION);

                for(String ciName : nameToCiMap.keySet()) {
                    ImmutableList<EmbeddedDeployed> embeddedDeployeds = nameToCiMap.get(ciName);
                    // Two entries mean the name exists on both sides; index 1 is the current item
                    // because of the concatenation order.
                    if (embeddedDeployeds.size() == 2) {
                        EmbeddedDeployed embedded = embeddedDeployeds.get(1);

                        changeSet.update(embedded);
                        logger.debug("The CI {} will be {} in the repository", embedded.getId(), operation);

                        // The pair is compared recursively with the same operation, so nested
                        // embeddeds are diffed in the same way.
                        addEmbeddeds(changeSet, (EmbeddedDeployedContainer) embeddedDeployeds.get(0), (EmbeddedDeployedContainer) embedded, operation);

                    } else if (embeddedDeployeds.size() == 1) {
                        EmbeddedDeployed embedded = embeddedDeployeds.get(0);

                        // A single entry is created if it sits in the current collection,
                        // otherwise it existed only before and is deleted, and the matching
                        // operation is passed on for its own embeddeds.
                        if (currentEmbeddeds.contains(embedded)) {
                            changeSet.create(embedded);
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), CREATE);
                            addEmbeddeds(changeSet, null, embedded, CREATE);
                        } else {
                            changeSet.delete(embedded);
                            logger.debug("The CI {} will be {} in the repository", embedded.getId(), DESTROY);
                            addEmbeddeds(changeSet, embedded, null, DESTROY);
                        }

                    } else {
                        // Three or more items under one name cannot be paired, so the whole name
                        // index is reported.
                        throw new IllegalStateException("Shouldn't have seen more than 2 ConfigurationItems with the same name (" + ciName + "): " + nameToCiMap);
                    }
                }
            }
        }
    }

    /**
     * All three must hold: a containment property, a set or list of CIs, and a referenced type
     * that is an EmbeddedDeployed subtype.
     */
    private static boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.isAsContainment() &&
            of(SET_OF_CI, LIST_OF_CI).contains(propertyDescriptor.getKind()) &&
            propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }

    /**
     * Static, because every method here is static.
     */
    private static final Logger logger = LoggerFactory.getLogger(ChangeSetBuilder.class);
}
