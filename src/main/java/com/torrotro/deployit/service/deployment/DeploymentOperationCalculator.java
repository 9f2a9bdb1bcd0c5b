/*
 * Turns an old and a new set of deployeds into create, destroy, modify and no-op steps recorded on
 * a DeltaSpecificationBuilder. calculate runs a plain create or destroy pass when one side is
 * empty, and otherwise hands off to calculateUpgrade. calculateUpgrade pairs old and new deployeds
 * by id and type through findSimilar and isSimilar, then asks isDifferent whether a pair needs a
 * modify. isDifferent compares the deployeds' compared properties and then their deployables.
 * deltaToRedeploy does no matching: it destroys every old deployed and creates every new one.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentOperationCalculator {

    private DeploymentOperationCalculator() {
    }

    public static DeltaSpecificationBuilder calculate(DeltaSpecificationBuilder builder, Set<? extends Deployed> oldDeployeds, Set<? extends Deployed> newDeployeds) {
        Checks.checkNotNull(oldDeployeds, "Cannot calculate on null old Deployeds");
        Checks.checkNotNull(newDeployeds, "Cannot calculate on null new Deployeds");

        // When both sets are empty this branch runs and records nothing.
        if (oldDeployeds.isEmpty()) {
            for (Deployed newDeployed : newDeployeds) {
                builder.create(newDeployed);
            }
        } else if (newDeployeds.isEmpty()) {
            for (Deployed oldDeployed : oldDeployeds) {
                builder.destroy(oldDeployed);
            }
        } else {
            calculateUpgrade(builder, oldDeployeds, newDeployeds);
        }
        return builder;
    }

    public static DeltaSpecificationBuilder deltaToRedeploy(DeltaSpecificationBuilder builder, Set<? extends Deployed> oldDeployeds, Set<? extends Deployed> newDeployeds) {
        Checks.checkNotNull(oldDeployeds, "Cannot calculate on null old Deployeds");
        Checks.checkNotNull(newDeployeds, "Cannot calculate on null new Deployeds");

        // All destroys are recorded before any create, with no comparison, so a deployed present
        // in both sets is both destroyed and recreated.
        oldDeployeds.stream().forEach(oldDeployed -> builder.destroy(oldDeployed));
        newDeployeds.stream().forEach(newDeployed -> builder.create(newDeployed));

        return builder;
    }

    static void calculateUpgrade(DeltaSpecificationBuilder builder, Set<? extends Deployed> oldDeployeds, Set<? extends Deployed> newDeployeds) {
        // Copies the sets so that removing matched entries below leaves the caller's sets
        // untouched.
        Set<? extends Deployed> olds = Sets.newHashSet(oldDeployeds);
        Set<? extends Deployed> news = Sets.newHashSet(newDeployeds);

        for (Deployed old : olds) {
            Deployed aNew = findSimilar(old, news);
            if (aNew != null) {
                // Removing the match keeps each new deployed paired with at most one old one;
                // whatever is left after the loop has no old counterpart. Example: olds {x, y} and
                // news {x', z}, where x' shares x's id and type, give a modify or no-op for x, a
                // destroy for y and a create for z.
                news.remove(aNew);
                if (isDifferent(old, aNew)) {
                    builder.modify(old, aNew);
                } else {
                    builder.noOp(aNew);
                }
            } else {
                builder.destroy(old);
            }
        }
        for (Deployed aNew : news) {
            builder.create(aNew);
        }
    }

    static Deployed findSimilar(Deployed old, Set<? extends Deployed> news) {
        for (Deployed aNew : news) {
            if (isSimilar(old, aNew)) {
                return aNew;
            }
        }
        return null;
    }

    static boolean isDifferent(Deployed old, Deployed aNew) {
        logger.debug("Comparing {} to {}", old, aNew);

        if (!old.getType().equals(aNew.getType())) {
            logger.debug("Difference detected: Types do not match: {} <-> {}", old.getType(), aNew.getType());
            return true;
        }

        Descriptor d = DescriptorRegistry.getDescriptor(old.getType());
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            // The deployable and container are left out here; the deployable is compared
            // separately at the end, under its own rules.
            if (pd.getName().equals("deployable") || pd.getName().equals("container") || pd.isHidden() || pd.isTransient()) {
                logger.debug("Skipping property {} in comparison of {}", pd.getFqn(), aNew.getId());
            } else if (!pd.areEqual(old, aNew)) {
                logger.debug("Difference detected: Property {} does not match", pd.getFqn());
                logger.trace("- old Property value {}", pd.get(old));
                logger.trace("- new Property value {}", pd.get(aNew));
                return true;
            }
        }

        // Reached only when the types and every compared property match.
        return isDifferent(old.getDeployable(), aNew.getDeployable());
    }

    private static boolean isSourceArtifact(Descriptor d) {
        return d.getType().isSubTypeOf(Type.valueOf(SourceArtifact.class));
    }

    static boolean isDifferent(Deployable oldDeployable, Deployable newDeployable) {
        if (!oldDeployable.getType().equals(newDeployable.getType())) {
            return true;
        }

        Descriptor d = DescriptorRegistry.getDescriptor(oldDeployable.getType());
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            // Tags and hidden properties never count, and for source artifacts neither does
            // fileUri.
            if (pd.getName().equals("tags") || (isSourceArtifact(d) && pd.getName().equals("fileUri")) || pd.isHidden()) {
                continue;
            }
            // && binds tighter than ||, so a source artifact counts as changed either on a
            // property mismatch or, when the loop reaches isRescanned, if the new deployable's
            // value is true, even when both values are equal.
            if (!pd.areEqual(oldDeployable, newDeployable, ConfigurationItem::getName) ||
                    isSourceArtifact(d) && pd.getName().equals("isRescanned") && pd.get(newDeployable).equals(true)
            ) {
                return true;
            }
        }

        return false;
    }

    static boolean isSimilar(Deployed old, Deployed aNew) {
        // A deployed with the same id but a different type is not similar, so calculateUpgrade
        // destroys the old deployed and creates the new one instead of modifying it.
        return aNew.getId().equals(old.getId()) && old.getType().equals(aNew.getType());
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentOperationCalculator.class);
}
