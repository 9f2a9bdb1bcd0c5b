/*
 * Supplies the step sequences for an added, modified or deleted WAS managed server, while
 * isEligibleChange excludes a server that belongs to any cluster changed in the same plan. Every
 * sequence includes a synchronize step for the server's node, and addition and modification end by
 * starting the server.
 */
package com.torrotro.deployit.plugin.was.runbook;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;
import com.torrotro.deployit.plugin.was.step.CreateWasServerStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasServerStep;
import com.torrotro.deployit.plugin.was.step.ModifyWasServerStep;
import com.torrotro.deployit.plugin.was.step.StartWasManagedServerStep;
import com.torrotro.deployit.plugin.was.step.StopWasManagedServerStep;
import com.torrotro.deployit.plugin.was.step.SynchronizeWasNodeStep;

import java.io.Serializable;
import java.util.List;

/**
 * Runbook for {@link WasManagedServer WAS Managed Servers}.
 */
public class WasManagedServerRunBook extends WasServerRunBook<WasManagedServer> implements RunBook {

    public WasManagedServerRunBook() {
        super(WasManagedServer.class);
    }

    @Override
    protected boolean isEligibleChange(Change<WasManagedServer> change, ChangePlan changePlan) {
        // Any cluster change, deletion included, makes a member server ineligible; both the server
        // and each cluster come from the revision getRevision picks, and membership is tested with
        // contains.
        WasManagedServer server = getRevision(change);
        for (Change<?> eachChange : changePlan.getChanges()) {
            if (WasCluster.class.isAssignableFrom(eachChange.getConfigurationItemClass())) {
                if (((WasCluster) getRevision(eachChange)).getServers().contains(server)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static <T extends Serializable> T getRevision(Change<T> change) {
        // Picks the new revision for additions and modifications and the old one otherwise, so a
        // deletion is judged by what existed before it.
        return (change.isAddition() || change.isModification()) ? change.getNewRevision() : change.getOldRevision();
    }

    @Override
    protected void getStepsForDeletedServer(List<Step> stepsToReturn, WasManagedServer oldServer) {
        stepsToReturn.add(new StopWasManagedServerStep(oldServer, false));
        stepsToReturn.add(new DestroyWasServerStep(oldServer));
        stepsToReturn.add(new SynchronizeWasNodeStep(oldServer.getNode()));
    }

    @Override
    public void getStepsForModifiedServer(List<Step> stepsToReturn, WasManagedServer oldServer, WasManagedServer newServer) {
        // The old revision is stopped, while the modify, synchronize and start steps all use the
        // new revision and its node.
        stepsToReturn.add(new StopWasManagedServerStep(oldServer, false));
        stepsToReturn.add(new ModifyWasServerStep(newServer));
        stepsToReturn.add(new SynchronizeWasNodeStep(newServer.getNode()));
        stepsToReturn.add(new StartWasManagedServerStep(newServer));
    }

    @Override
    protected void getStepsForAddedServer(List<Step> stepsToReturn, WasManagedServer newServer) {
        // A newly created server also passes through the same ModifyWasServerStep a modification
        // uses, before its node is synchronized and the server started.
        stepsToReturn.add(new CreateWasServerStep(newServer));
        stepsToReturn.add(new ModifyWasServerStep(newServer));
        stepsToReturn.add(new SynchronizeWasNodeStep(newServer.getNode()));
        stepsToReturn.add(new StartWasManagedServerStep(newServer));
    }
}
