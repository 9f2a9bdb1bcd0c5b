/*
 * An ArrayList of TaskSteps plus a 1-based cursor, currentStepNr, that counts the steps already
 * handed out; 0 means iteration has not started. getNextStep advances the cursor and then returns
 * that step. rollback moves it back one so the same step is returned again, and move reorders
 * steps only before iteration starts. Valid step numbers run from 1 to the list size.
 */
package com.torrotro.deployit.task;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.torrotro.deployit.plugin.api.execution.Step;

import java.util.ArrayList;
import java.util.List;

class StepList extends ArrayList<TaskStep> {

    /**
     * Volatile, so a cursor written by the executing thread is visible to threads that query it.
     */
    private volatile int currentStepNr;

    StepList(List<? extends Step> steps) {
        // Collections2.transform gives a lazy view; copying it into an ArrayList wraps each Step
        // once in a TaskStep.
        super(new ArrayList<TaskStep>(Collections2.transform(steps, new Function<Step, TaskStep>() {
            public TaskStep apply(Step step) {
                return new TaskStep(step);
            }
        })));
        currentStepNr = 0;
    }

    StepList(List<TaskStep> taskSteps, int currentStepNummer) {
        super(taskSteps);
        this.currentStepNr = currentStepNummer;
    }

    public int getNrOfSteps() {
        return this.size();
    }

    public int getCurrentStepNr() {
        return currentStepNr;
    }

    public TaskStep getStep(int number) {
        return get(stepNumberToIndex(number));
    }

    private int stepNumberToIndex(int number) {
        // With 3 steps, numbers 0 and 4 are rejected and number 2 maps to index 1.
        if (number < 1 || number > getNrOfSteps()) {
            throw new IllegalArgumentException(number + " is not a valid step number");
        }
        return number - 1;
    }

    public TaskStep getNextStep() {
        // Pre-increment: with the cursor at 0 this returns step 1 and leaves the cursor at 1;
        // callers check hasMoreSteps first.
        return getStep(++currentStepNr);
    }

    public boolean hasMoreSteps() {
        // A cursor equal to the size means every step has been handed out.
        return currentStepNr < getNrOfSteps();
    }

    public void rollback() {
        // Undoes the last getNextStep, so the same step is returned on the next call.
        currentStepNr--;
    }

    public void move(int index, int newPosition) {
        Preconditions.checkState(currentStepNr == 0, "Cannot move when iteration over StepList has started.");
        int fromIndex = stepNumberToIndex(index);
        int toIndex = stepNumberToIndex(newPosition);
        TaskStep step = get(fromIndex);
        remove(fromIndex);
        // Both positions are checked before the removal; with 4 steps, move(1, 3) removes index 0
        // and inserts it at index 2, so the first step becomes the third.
        add(toIndex, step);
    }
}
