/*
 * Listens to a deployment task and, when the task is cancelled after stopping, failing or
 * aborting, stores in the repository the changes whose steps had already finished. It starts from
 * a shallow clone of the previous deployed application, or from an emptied clone of the new one
 * for CREATE. As steps reach a final state, the checkpoints tied to those steps are recorded, with
 * at most one entry kept per delta. For a MODIFY delta the DESTROY and then CREATE checkpoints are
 * merged into a single entry. On cancellation, doPartialCommit replays the recorded entries on the
 * clone and writes them as one ChangeSet.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.planner.StepPlan.Checkpoint;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.ChangeSet;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.engine.api.execution.TaskExecutionState2.ABORTED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState2.CANCELLED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState2.FAILED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState2.STOPPED;
import static com.torrotro.deployit.engine.spi.execution.Transitions.checkTransition;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.CREATE;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.DESTROY;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.MODIFY;
import static com.torrotro.deployit.repository.ConfigurationItemCloner.cloneShallow;
import static com.torrotro.deployit.repository.RepositoryServiceHolder.getRepositoryService;

public class PartialCommitTrigger implements ExecutionStateListener {
    private DeltaSpecification specification;
    /**
     * The application as it should be stored after a partial run; doPartialCommit mutates it.
     */
    private DeployedApplication inprogressDeployedApplication;
    /**
     * Every checkpoint the plan defines; it is never modified here.
     */
    private Set<Checkpoint> checkpoints;
    /**
     * Checkpoints actually reached. makeCheckpoint removes any entry for the same delta before
     * adding one, so each delta appears at most once.
     */
    private List<Checkpoint> checkpointed = Lists.newArrayList();

    public PartialCommitTrigger(DeltaSpecification specification, Set<Checkpoint> checkpoints) {
        this.specification = specification;
        // For CREATE nothing exists yet, so the clone of the new application loses its deployeds
        // and gains only those whose checkpoints are replayed.
        if (specification.getOperation() == CREATE) {
            inprogressDeployedApplication = (DeployedApplication) cloneShallow(specification.getDeployedApplication());
            inprogressDeployedApplication.getDeployeds().clear();
        } else {
            inprogressDeployedApplication = (DeployedApplication) cloneShallow(specification.getPreviousDeployedApplication());
        }

        this.checkpoints = checkpoints;
    }


    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
        logger.debug("Got event [{}]", event);
        final TaskStep step = (TaskStep) event.step();
        // Events for steps not yet in a final state are ignored.
        if (!step.getState().isFinal()) {
            return;
        }

        Iterable<Checkpoint> matchingCheckpoints = Iterables.filter(checkpoints, new Predicate<Checkpoint>() {
            @Override
            public boolean apply(Checkpoint input) {
                // Matches by equality between the plan step and the task step's implementation;
                // one step can satisfy several checkpoints.
                return input.getStep().equals(step.getImplementation());
            }
        });

        logger.debug("Found steps: [{}]", matchingCheckpoints);
        for (Checkpoint checkpoint : matchingCheckpoints) {
            makeCheckpoint(checkpoint);
        }
    }

    private void makeCheckpoint(final Checkpoint checkpoint) {
        logger.debug("Checkpointing... {}", checkpoint);
        Optional<Checkpoint> optionalCheckpoint = Iterables.tryFind(checkpointed, new Predicate<Checkpoint>() {
            @Override
            public boolean apply(Checkpoint input) {
                return input.getDelta().equals(checkpoint.getDelta());
            }
        });

        boolean added = false;
        if (optionalCheckpoint.isPresent()) {
            Checkpoint foundCheckpoint = optionalCheckpoint.get();
            // The existing entry for this delta is always removed; a replacement is then added
            // either by doModifyCheckpoint or by the add below.
            checkpointed.remove(foundCheckpoint);

            // In case of operation MODIFY the checkpoint is processed per sub step DESTROY/CREATE
            if (foundCheckpoint.getDelta().getOperation() == MODIFY) {
                added = doModifyCheckpoint(foundCheckpoint, checkpoint);
            }
        }

        if (!added) {
            checkpointed.add(checkpoint);
        }
    }

    /**
     * Returns true only when the stored checkpoint was DESTROY and the new one is CREATE. In that
     * case a fresh Checkpoint built from just the delta and step replaces both; any other pairing
     * lets the caller add the new checkpoint as is.
     */
    private boolean doModifyCheckpoint(Checkpoint foundCheckpoint, Checkpoint checkpoint) {
        if (foundCheckpoint.getOperation() == DESTROY
                && checkpoint.getOperation() == CREATE) {

            checkpointed.add(new Checkpoint(checkpoint.getDelta(), checkpoint.getStep()));
            return true;
        }
        return false;
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // A partial commit runs only on a move into CANCELLED from STOPPED, FAILED or ABORTED.
        if ((checkTransition(event, STOPPED, CANCELLED)
                || (checkTransition(event, FAILED, CANCELLED))
                || (checkTransition(event, ABORTED, CANCELLED)))) {
            logger.info("Partial commit triggered");
            doPartialCommit();
        }
    }

    private void doPartialCommit() {
        logger.debug("Checkpointing: {}", checkpointed);
        // For CREATE with nothing reached, the emptied clone would otherwise be sent to the
        // repository as a delete of the application, so nothing is written.
        if(specification.getOperation() == CREATE && checkpointed.isEmpty()) {
            return;
        }
        ChangeSet cs = new ChangeSet();
        for (Checkpoint checkpoint : checkpointed) {
            Deployed<?, ?> deployed = checkpoint.getDelta().getDeployed();
            Deployed<?, ?> previousDeployed = checkpoint.getDelta().getPrevious();
            // NOOP is replayed like MODIFY: the previous deployed is swapped for the new one and
            // saved.
            switch (checkpoint.getOperation()) {
                case CREATE:
                    inprogressDeployedApplication.addDeployed(deployed);
                    cs.createOrUpdate(deployed);
                    break;
                case MODIFY:
                case NOOP:
                    inprogressDeployedApplication.getDeployeds().remove(previousDeployed);
                    inprogressDeployedApplication.addDeployed(deployed);
                    cs.createOrUpdate(deployed);
                    break;
                case DESTROY:
                    inprogressDeployedApplication.getDeployeds().remove(previousDeployed);
                    cs.delete(previousDeployed);
                    break;
            }
        }

        // If no deployeds remain, the application itself is deleted. Example: an undeployment
        // whose DESTROY checkpoints were all reached empties the clone and removes the
        // application.
        if (inprogressDeployedApplication.getDeployeds().isEmpty()) {
            cs.delete(inprogressDeployedApplication);
        } else {
            cs.createOrUpdate(inprogressDeployedApplication);
        }

        logger.info("Storing the partial commit");
        // All replayed changes go to the repository in one execute call.
        getRepositoryService().execute(cs);
        logger.info("Stored the partial commit");

    }

    DeltaSpecification getSpecification() {
        return specification;
    }

    DeployedApplication getInprogressDeployedApplication() {
        return inprogressDeployedApplication;
    }

    private static final Logger logger = LoggerFactory.getLogger(PartialCommitTrigger.class);
}
