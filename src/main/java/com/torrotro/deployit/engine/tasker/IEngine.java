/*
 * Declares the contract for a task engine: a specification is registered to get a string task id,
 * and every other operation then acts on a task by that id.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.security.core.Authentication;

public interface IEngine {

    String register(TaskSpecification spec);

    String prepareRollbackAndRegister(String taskId, TaskSpecification spec);

    Task retrieve(String taskId);

    void execute(String taskId);

    void schedule(String taskId, DateTime scheduledExecutionTime);

    void abort(String taskId);

    void stop(String taskId);

    /**
     * Delegates with silently set to false, so implementations only have to supply the
     * two-argument form.
     */
    default void cancel(String taskid) {
        cancel(taskid, false);
    }

    void cancel(String taskId, boolean silently);

    @Deprecated
    void skipSteps(String taskId, List<Integer> steps);

    @Deprecated
    void unskipSteps(String taskId, List<Integer> steps);

    /**
     * Addresses steps by BlockPath, unlike the deprecated overloads that take integer indexes.
     */
    void skipStepPaths(String taskId, List<BlockPath> stepPaths);

    void unskipStepPaths(String taskId, List<BlockPath> stepPaths);

    void addPauseStep(String taskId, BlockPath blockPath);

    @Deprecated
    void addPauseStep(String taskId, Integer index);

    List<TaskWithBlock> getAllIncompleteTasks(FetchMode mode);

    void archive(String taskId);

    Task assign(String taskId, Authentication auth);
}
