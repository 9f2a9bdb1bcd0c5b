/*
 * Turns an old and a new set of deployeds into create, destroy, modify and no-op entries on a
 * DeltaSpecificationBuilder. An empty old set creates everything and an empty new set destroys
 * everything. Otherwise old and new items are paired by id and type. A pair counts as changed when
 * the types differ, when any property other than deployable and container differs, or when the
 * underlying deployables differ in type, properties or, for artifacts, file content.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.util.FileComparisonUtils;
import com.torrotro.overthere.local.LocalFile;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentOperationCalculator {

    public static DeltaSpecificationBuilder calculate(DeltaSpecificationBuilder deltaSpecificationBuilder, Set<Deployed> oldDeployeds, Set<Deployed> newDeployeds) {
        Preconditions.checkNotNull(oldDeployeds, "Cannot calculate on null old Deployeds");
        Preconditions.checkNotNull(newDeployeds, "Cannot calculate on null new Deployeds");
        // When both sets are empty this loop runs over nothing and the builder is returned
        // unchanged.
        if (oldDeployeds.isEmpty()) {
            for (Deployed deployed : newDeployeds) {
                deltaSpecificationBuilder.create(deployed);
            }
        } else if (newDeployeds.isEmpty()) {
            for (Deployed deployed : oldDeployeds) {
                deltaSpecificationBuilder.destroy(deployed);
            }
        } else {
            calculateUpgrade(deltaSpecificationBuilder, oldDeployeds, newDeployeds);
        }

        return deltaSpecificationBuilder;
    }

    @SuppressWarnings({"UnusedDeclaration", "unchecked"})
    static void calculateUpgrade(DeltaSpecificationBuilder deltaSpecificationBuilder, Set<Deployed> oldDeployeds, Set<Deployed> newDeployeds) {
        // Working on copies lets matched items be removed without touching the caller's sets.
        Set<Deployed> oldideployeds = Sets.newHashSet(oldDeployeds);
        Set<Deployed> newideployeds = Sets.newHashSet(newDeployeds);
        for (Deployed old : oldideployeds) {
            Deployed newDeployed = findSimilar(old, newideployeds);
            if (newDeployed != null) {
                // Removing the match pairs each new deployed at most once, so whatever remains
                // after the loop has no old counterpart and is created; for example old {A, B} and
                // new {A2, C}, with A2 sharing A's id and type, give modify or no-op for A,
                // destroy for B and create for C.
                newideployeds.remove(newDeployed);
                if (isDifferent(old, newDeployed)) {
                    deltaSpecificationBuilder.modify(old, newDeployed);
                } else {
                    deltaSpecificationBuilder.noOp(newDeployed);
                }
            } else {
                deltaSpecificationBuilder.destroy(old);
            }
        }
        for (Deployed remaining : newideployeds) {
            deltaSpecificationBuilder.create(remaining);
        }
    }

    /**
     * Linear scan returning the first deployed with the same id and type, or null when none
     * matches.
     */
    static Deployed findSimilar(Deployed deployed, Set<Deployed> newDeployeds) {
        for (Deployed newDeployed : newDeployeds) {
            if (isSimilar(deployed, newDeployed)) {
                return newDeployed;
            }
        }
        return null;
    }

    static boolean isDifferent(final Deployed oldDeployed, final Deployed newDeployed) {
        if (!oldDeployed.getType().equals(newDeployed.getType())) {
            return true;
        }

        // Properties named deployable and container are skipped here; the deployable is compared
        // in depth by the call below.
        for (PropertyDescriptor descriptor : DescriptorRegistry.getDescriptor(oldDeployed.getType()).getPropertyDescriptors()) {
            if (!descriptor.getName().equals("deployable") && !descriptor.getName().equals("container") && !descriptor.areEqual(oldDeployed, newDeployed)) {
                return true;
            }
        }

        return isDifferent((Deployable) oldDeployed.getDeployable(), (Deployable) newDeployed.getDeployable());
    }

    static boolean isDifferent(final Deployable oldDeployable, final Deployable newDeployable) {
        if (!oldDeployable.getType().equals(newDeployable.getType())) {
            return true;
        }

        if (arePropertiesDifferent(oldDeployable, newDeployable)) {
            return true;
        }

        // Reached only when both deployables have the same type and equal properties, so file
        // content is the last thing compared.
        if (oldDeployable instanceof DeployableArtifact) {
            if (isDifferent((DeployableArtifact) oldDeployable, (DeployableArtifact) newDeployable)) {
                return true;
            }
        }

        return false;
    }

    public static boolean arePropertiesDifferent(Deployable oldDeployable, Deployable newDeployable) {
        for (PropertyDescriptor descriptor : DescriptorRegistry.getDescriptor(oldDeployable.getType()).getPropertyDescriptors()) {
            if (!descriptor.areEqual(oldDeployable, newDeployable)) {
                return true;
            }
        }
        return false;
    }

    static boolean isDifferent(DeployableArtifact oldDeployable, DeployableArtifact newDeployable) {
        logger.info("Checking artifact difference for {} and {}", oldDeployable, newDeployable);
        try {
            // Both files are cast to LocalFile to compare their contents; an IOException is
            // rethrown unchecked with both artifact ids.
            boolean differ = !FileComparisonUtils.contentEquals(((LocalFile) oldDeployable.getFile()).getFile(), ((LocalFile) newDeployable.getFile()).getFile());
            logger.info("Content different? " + differ);
            return differ;
        } catch (IOException e) {
            throw new RuntimeException("Cannot compare artifacts " + oldDeployable.getId() + " and " + newDeployable.getId(), e);
        }
    }

    /**
     * Matching ignores property values, so a changed deployed still pairs with its old version and
     * becomes a modify rather than a destroy and create.
     */
    static boolean isSimilar(Deployed deployed, Deployed newDeployed) {
        return newDeployed.getId().equals(deployed.getId()) && deployed.getType().equals(newDeployed.getType());
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentOperationCalculator.class);
}
