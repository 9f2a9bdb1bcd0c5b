/*
 * Root of an archived task. It has a fixed id and an ordered list of phases, and hands child
 * lookups by path and the flattened step list to the Archived helper over those phases.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.deployit.engine.api.execution.PhaseState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import scala.Option;

import java.util.ArrayList;
import java.util.List;

/** The archived top block of a task, path "0". */
public class ArchivedPhaseContainer extends ArchivedAbstractBlock implements PhaseContainerState {
    public final List<ArchivedPhase> phases;

    public ArchivedPhaseContainer(List<ArchivedPhase> phases) {
        this.phases = phases;
        setId("0");
    }

    public List<ArchivedPhase> getPhases() {
        return phases;
    }

    @Override
    public Iterable<PhaseState> getBlocks() {
        // A new list is returned on each call so the phases can be typed as PhaseState; adding to
        // it does not change this container.
        return new ArrayList<>(phases);
    }

    @Override
    public Boolean hasSteps() {
        return false;
    }

    @Override
    public Option<Block> getBlock(BlockPath path) {
        return Archived.child(this, phases, path);
    }

    @Override
    public List<StepState> getStepList() {
        return Archived.steps(phases);
    }
}
