/*
 * Turns one change to a WAS server configuration item into deployment steps and leaves the actual
 * steps to subclasses. resolve drops the change when both revisions are identical or the subclass
 * rejects it. Otherwise it calls the hook for a modification, deletion or addition. A modification
 * produces nothing when the same plan also modifies a deployment whose target environment holds
 * the server in both its old and its new form. The check that finds that deployment scans every
 * change in the plan on each call.
 */
package com.torrotro.deployit.plugin.was.runbook;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.plugin.was.ci.WasServer;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;
import com.torrotro.deployit.util.SingleTypeHandlingRunBook;

import java.util.List;

/**
 * A base class for WAS Server run books.
 * If the environment that a modified server belongs to is also being deployed to as part of the ChangePlan,
 * no steps are generated for that modification.
 */
abstract class WasServerRunBook<T extends WasServer> extends SingleTypeHandlingRunBook<T> {

    /**
     * Subclasses pass the concrete server class that this run book handles.
     */
    public WasServerRunBook(Class<T> serverType) {
        super(serverType);
    }

    @Override
    public void resolve(Change<T> change, ChangePlan changePlan, List<Step> steps) {
        T oldServer = change.getOldRevision();
        T newServer = change.getNewRevision();
        // The identity check runs first, and the || short-circuits, so isEligibleChange is only
        // consulted for revisions that really differ.
        if (ConfigurationItemReflectionUtils.isIdentical(oldServer, newServer) ||
                !isEligibleChange(change, changePlan)) return;
        if (change.isModification()) {
            // When a deployment modification already targets this server's environment, the
            // modified server gets no steps of its own.
            if (!serverEnvironmentBeingDeployedTo(change, changePlan)) {
            getStepsForModifiedServer(steps, oldServer, newServer);
            }
        }
        // The three kind checks are separate ifs, not else-if, so a change that reports more than
        // one kind gets each matching hook, in the order modified, deleted, added.
        if (change.isDeletion()) {
            getStepsForDeletedServer(steps, oldServer);
        }
        if (change.isAddition()) {
            getStepsForAddedServer(steps, newServer);
        }
    }

    /**
     * Subclass filter; returning false makes resolve add no steps for the change.
     */
    protected abstract boolean isEligibleChange(Change<T> change, ChangePlan changePlan);

    protected abstract void getStepsForDeletedServer(List<Step> steps, T server);

    protected abstract void getStepsForModifiedServer(List<Step> steps, T oldServer, T newServer);

    protected abstract void getStepsForAddedServer(List<Step> steps, T server);

    /**
     * True when findDeploymentToModifiedServersEnvironment finds a match.
     */
    private boolean serverEnvironmentBeingDeployedTo(Change<T> serverChange, ChangePlan changePlan) {
        return findDeploymentToModifiedServersEnvironment(serverChange, changePlan) != null;
    }

    private Change<Deployment> findDeploymentToModifiedServersEnvironment(Change<T> serverChange, ChangePlan changePlan) {
        for (Change<?> change : changePlan.getChanges()) {
            // Only modified deployments count, so adding or removing a deployment never suppresses
            // server steps; the class check also guards the casts below.
            if (change.isModification() && Deployment.class.isAssignableFrom(change.getConfigurationItemClass())) {
                Deployment oldDeployment = (Deployment) change.getOldRevision();
                Deployment newDeployment = (Deployment) change.getNewRevision();
                // Both sides must match: the old server in the old target and the new server in
                // the new target. A server moved into the environment only in the new revision
                // fails the old check, so the change is not matched.
                if (isMember(oldDeployment.getTarget(), serverChange.getOldRevision()) &&
                    isMember(newDeployment.getTarget(), serverChange.getNewRevision()))
                    return (Change<Deployment>) change;

            }
        }
        // null means no match, which serverEnvironmentBeingDeployedTo reads as false.
        return null;
    }

    private static boolean isMember(Environment environment, WasServer server) {
        // Membership follows the contains of the returned collection, so it depends on how
        // WasServer instances compare.
        return environment.getMembersOfType(WasServer.class).contains(server);
    }
}
