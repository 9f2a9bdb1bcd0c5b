/*
 * Deletes a set of working directories once a task reaches a final state, acting as a task
 * execution listener that ignores step events. The directories are fixed at construction. Calling
 * disable() before the final event keeps them on disk instead. Deletion failures are logged per
 * directory, so the remaining directories are still attempted.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.spi.execution.IgnoreOnRollbackExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.NonRemotableExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.repository.WorkDir;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkdirCleanerTrigger implements NonRemotableExecutionStateListener, IgnoreOnRollbackExecutionStateListener {

    /**
     * The same mutable list is returned by getWorkDirs, so entries a caller adds there are also
     * deleted.
     */
    private List<WorkDir> workDirs = new ArrayList<WorkDir>();
    private boolean keepWorkdirsIntactOnTaskEnd;

    public WorkdirCleanerTrigger(WorkDir workDir) {
        workDirs.add(workDir);
    }

    /**
     * Each entry is logged and copied into this object's own list; the passed list itself is not
     * kept.
     */
    public WorkdirCleanerTrigger(List<WorkDir> workDir) {
        for (WorkDir workDir1 : workDir) {
            logger.debug("Registering workdir [{}] for cleanup on task completion.", workDir1);
            workDirs.add(workDir1);
        }
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
        //nothing to do, we are only interested in task completion
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        if (event.currentState().isFinal()) {
            if (!keepWorkdirsIntactOnTaskEnd) {
                logger.info("Cleaning Workdirs [{}] for task [{}]", workDirs, event.task().getId());
                cleanWorkdirs();
            } else {
                logger.info("Workdirs [{}] are kept intact for task [{}]", workDirs, event.task().getId());
            }
        }
    }

    private void cleanWorkdirs() {
        for (WorkDir workDir : workDirs) {
            // A RuntimeException from one delete is logged and swallowed, so the loop continues
            // with the next directory.
            try {
                workDir.delete();
            } catch (RuntimeException re) {
                logger.error("Failed to clean WorkDir [{}]", workDir);
            }
        }
    }

    public List<WorkDir> getWorkDirs() {
        return workDirs;
    }

    /**
     * There is no way to re-enable cleanup once this is called.
     */
    public void disable() {
        keepWorkdirsIntactOnTaskEnd = true;
    }

    private static final Logger logger = LoggerFactory.getLogger(WorkdirCleanerTrigger.class);

}
