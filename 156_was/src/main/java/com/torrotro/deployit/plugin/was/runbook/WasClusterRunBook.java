package com.torrotro.deployit.plugin.was.runbook;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;
import com.torrotro.deployit.plugin.was.ci.WasNodeAgent;
import com.torrotro.deployit.plugin.was.step.AddSingleWasClusterMemberStep;
import com.torrotro.deployit.plugin.was.step.CreateWasClusterStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasClusterStep;
import com.torrotro.deployit.plugin.was.step.ModifyWasServerStep;
import com.torrotro.deployit.plugin.was.step.RemoveWasClusterMemberStep;
import com.torrotro.deployit.plugin.was.step.StartWasManagedServerStep;
import com.torrotro.deployit.plugin.was.step.StopWasClusterStep;
import com.torrotro.deployit.plugin.was.step.SynchronizeWasNodeStep;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;
import com.torrotro.deployit.util.SingleTypeHandlingRunBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Generates the steps needed to execute changes to WAS clusters.
 */
public class WasClusterRunBook extends SingleTypeHandlingRunBook<WasCluster> implements RunBook {
	public WasClusterRunBook() {
		super(WasCluster.class);
	}

	@Override
	public void resolve(final Change<WasCluster> change, final ChangePlan changePlan, final List<Step> steps) {
		final WasCluster oldCluster = change.getOldRevision();
		final WasCluster newCluster = change.getNewRevision();

		/* Skip the cluster steps if the cluster is identical in both revisions. */
		boolean identical = ConfigurationItemReflectionUtils.isIdentical(oldCluster, newCluster);
		if (!identical) {

			// Try to resolve/process only if the cluster will not be handled by the WasDeploymentRunBook
			if (!changeWillBeHandledByWasDeploymentRunBook(change, changePlan)) {

				// These checks are independent; each appends its own steps when its condition
				// holds.
				if (change.isModification()) {
					getStepsForModifiedCluster(steps, oldCluster, newCluster, changePlan);
				}
				if (change.isDeletion()) {
					final WasCluster cluster = change.getOldRevision();
					// A deleted cluster is stopped before it is destroyed.
					steps.add(new StopWasClusterStep(cluster, false));
					steps.add(new DestroyWasClusterStep(cluster));
				}
				if (change.isAddition()) {
					final WasCluster cluster = change.getNewRevision();
					steps.add(new CreateWasClusterStep(cluster));
					// For each new member, the steps run in the order add, synchronize its node,
					// then start. A node shared by several servers is synchronized once per
					// server.
					for (WasManagedServer eachServer : cluster.getServers()) {
						steps.add(new AddSingleWasClusterMemberStep(cluster, eachServer));
						steps.add(new SynchronizeWasNodeStep(eachServer.getNode()));
						steps.add(new StartWasManagedServerStep(eachServer));
					}
				}
			}
		}

	}

	public void getStepsForModifiedCluster(List<Step> steps,
		WasCluster oldCluster,
		WasCluster newCluster,
		ChangePlan changePlan) {

		// The whole cluster is stopped first so that members can be removed, reconfigured and
		// added while none of them is running. Every server is started again at the end.
		steps.add(new StopWasClusterStep(oldCluster, false));


		Set<WasNodeAgent> nodesToSynchronize = new HashSet<WasNodeAgent>();
		/*
		 * Remove servers that were removed
		 */
		Collection<WasManagedServer> serversToBeRemoved = CollectionUtils.subtract(oldCluster.getServers(), newCluster.getServers());
		// subtract compares by equals: this yields servers in the old revision that are missing
		// from the new one.
		for (WasManagedServer serverToBeRemoved : serversToBeRemoved) {
			steps.add(new RemoveWasClusterMemberStep(oldCluster, serverToBeRemoved));
			nodesToSynchronize.add(serverToBeRemoved.getNode());
		}

		/*
		 * Modify servers that were modified
		 */
		Collection<Change<WasManagedServer>> modifiedServerChanges = findWasServersToBeModified(changePlan, newCluster);
		for (Change<WasManagedServer> modifiedServerChange : modifiedServerChanges) {
			steps.add(new ModifyWasServerStep(modifiedServerChange.getNewRevision()));
		}

		Collection<WasManagedServer> serversToBeAdded = CollectionUtils.subtract(newCluster.getServers(), oldCluster.getServers());
		for (WasManagedServer serverToBeAdded : serversToBeAdded) {
			steps.add(new AddSingleWasClusterMemberStep(oldCluster, serverToBeAdded));
			nodesToSynchronize.add(serverToBeAdded.getNode());
		}

		// A node hosting several removed or added servers appears once in the set, so it is
		// synchronized only once. This happens after all membership changes, so one sync carries
		// them all.
		for (WasNodeAgent nodeToSynchronize : nodesToSynchronize) {
			steps.add(new SynchronizeWasNodeStep(nodeToSynchronize));
		}

		// Every server of the new revision is started, not only the added ones, because the stop
		// above took down the whole cluster.
		for (WasManagedServer serverToBeStarted : newCluster.getServers()) {
			steps.add(new StartWasManagedServerStep(serverToBeStarted));
		}
	}

	private Collection<Change<WasManagedServer>> findWasServersToBeModified(final ChangePlan changePlan, WasCluster newCluster) {
		Collection<Change<WasManagedServer>> wasServersToBeModified = new ArrayList<Change<WasManagedServer>>();
		for (Change<?> change : changePlan.getChanges()) {
			// Only server modifications whose new revision belongs to the new cluster are picked
			// up. Added and removed servers come from the subtract calls instead. The exact class
			// comparison does not match subclasses of WasManagedServer.
			if (change.getConfigurationItemClass() == WasManagedServer.class && change.isModification()
				&& newCluster.getServers().contains(change.getNewRevision())) {
				// The unchecked cast relies on the class check above.
				Change<WasManagedServer> wasServerChange = (Change<WasManagedServer>) change;
				wasServersToBeModified.add(wasServerChange);
			}
		}
		return wasServersToBeModified;
	}

	/**
	 * Will return <code>true</code> in case a Deployment to the same cluster is also changed in this ChangePlan. This is a sign
	 * that the {@link com.torrotro.deployit.plugin.was.runbook.WasDeploymentRunBook} will handle the steps and that this RunBook
	 * should only do that in case a change to a Cluster is not part of a Deployment change.
	 *
	 * @param clusterChange the change to the WasCluster
	 * @param changePlan    the full ChangePlan
	 * @return if the Deployment of the Cluster will be handled by a another RunBook
	 */
	private boolean changeWillBeHandledByWasDeploymentRunBook(Change<WasCluster> clusterChange, final ChangePlan changePlan) {

		Change<Deployment> deploymentChange = findChangeForDeploymentToClusterChange(clusterChange, changePlan);

		// Any match means this runbook adds no steps for the cluster.
		return deploymentChange != null;
	}

	/**
	 * Will search for a change to a Deployment which deploys to the cluster of the given cluster change, in either its
	 * old or its new revision
	 *
	 * @param clusterChange a cluster change
	 * @param changePlan    the full changeplan
	 * @return the Deployment change if found in the changeplan
	 */
	private Change<Deployment> findChangeForDeploymentToClusterChange(Change<WasCluster> clusterChange, final ChangePlan changePlan) {
		for (Change<?> change : changePlan.getChanges()) {
			if (change.getConfigurationItemClass() == Deployment.class) {

				final WasCluster oldCluster = clusterChange.getOldRevision();
				final WasCluster newCluster = clusterChange.getNewRevision();

				Deployment oldDeployment = (Deployment) change.getOldRevision();
				Deployment newDeployment = (Deployment) change.getNewRevision();

				// The old and new deployment are each tested against both cluster revisions, and
				// null revisions are skipped. This covers additions and deletions on either side.
				// The first match in plan order is returned.
				if (oldDeployment != null) {
					if (oldCluster != null &&
						oldDeployment.getTarget().getMembersOfType(WasCluster.class).contains(oldCluster)) {
						return (Change<Deployment>) change;
					}
					if (newCluster != null &&
						oldDeployment.getTarget().getMembersOfType(WasCluster.class).contains(newCluster)) {
						return (Change<Deployment>) change;
					}
				}

				if (newDeployment != null) {
					if (oldCluster != null &&
						newDeployment.getTarget().getMembersOfType(WasCluster.class).contains(oldCluster)) {
						return (Change<Deployment>) change;
					}
					if (newCluster != null &&
						newDeployment.getTarget().getMembersOfType(WasCluster.class).contains(newCluster)) {
						return (Change<Deployment>) change;
					}
				}
			}
		}

		// Nothing found, so no Deployment change for the same Cluster is affected here
		return null;
	}

}
