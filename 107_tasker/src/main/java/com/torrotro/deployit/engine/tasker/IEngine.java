package com.torrotro.deployit.engine.tasker;

import akka.actor.ActorSystem;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.joda.time.DateTime;

/**
 * <p>Task engine responsible for registering and processing tasks</p>
 */
public interface IEngine {
	
	// REGISTRATION
	
	/**
	 * Persist a new task.
	 * 
	 * @param taskSpecification The specification of the task
	 * @return the oid (unique identifier)
	 */
	String register(TaskSpecification taskSpecification);
	
	// RETRIEVAL
	Task retrieve(String taskId);
	
	// START / SCHEDULE / PAUSE / STOP / ABORT / CANCEL
	
	/**
	 * Execute the task (possibly later non-blocking).
	 * 
	 * @param taskId Id of the task to start
	 */
	void execute(String taskId);

	/**
	 * Schedule the task for execution.
	 * 
	 * @param taskId Id of the task to start
	 * @param executionTime Time at which the task is to be executed
	 */
	void schedule(String taskId, DateTime executionTime);
	
	/**
	 * Stop the current execution of the task and abort it.
	 * 
	 * @param taskId Id of the task to abort
	 */
	void abort(String taskId);

	/**
	 * Stop the current execution of the task if possible.
	 * 
	 * @param taskId Id of the task to stop
	 */
	void stop(String taskId);

	/**
	 * Cancel the task without forcing it.
	 * 
	 * @param taskId Id of the task to cancel
	 */
	default void cancel(String taskId) {
		cancel(taskId, false);
	}

	/**
	 * Cancel the task.
	 * 
	 * @param taskId Id of the task to cancel
	 * @param force If true the task is canceled, even if it is running.
	 */
	void cancel(String taskId, boolean force);


	// PROGRESS / SKIP STEP / PAUSE AT STEP
	
	/**
	 * Skip specific steps.
	 * 
	 * @param taskId Id of the task
	 * @param steps Steps to skip
	 */
	@Deprecated
	void skipSteps(String taskId, List<Integer> steps);
	
	/**
	 * Unskip specific steps.
	 * 
	 * @param taskId Id of the task
	 * @param steps Steps to unskip
	 */
	@Deprecated
	void unskipSteps(String taskId, List<Integer> steps);

	/**
	 * Skip specific steps.
	 * 
	 * @param taskId Id of the task
	 * @param blockPaths Paths of the steps to skip
	 */
	void skipStepPaths(String taskId, List<BlockPath> blockPaths);

	/**
	 * Unskip specific steps.
	 * 
	 * @param taskId Id of the task
	 * @param blockPaths Paths of the steps to unskip
	 */
	void unskipStepPaths(String taskId, List<BlockPath> blockPaths);

	/**
	 * Add a pause step before a certain step.
	 * 
	 * @param taskId Id of the task
	 * @param blockPath Path of the step to add pause to
	 */
	void addPauseStep(String taskId, BlockPath blockPath);

	/**
	 * Add a pause step before a certain step.
	 * 
	 * @param taskId Id of the task
	 * @param step Step to add pause to
	 */
	@Deprecated
	void addPauseStep(String taskId, Integer step);
	
	// GENERIC QUERYING

	List<Task> getAllIncompleteTasks();

	// ARCHIVING
	
	void archive(String taskId);

	/**
	 * Returns the actor system used by the engine.
	 * 
	 * @return actor system
	 */
	ActorSystem getSystem();

	/**
	 * Recovers tasks after the engine has been constructed.
	 */
	@PostConstruct
	void recoverTasks();

	/**
	 * Shutdown tasks before the engine is destroyed.
	 */
	@PreDestroy
	void shutdownTasks();
}
