/*
 * Keeps each registered task in an in-memory map as a Running record and drives it through its
 * TaskExecutionState life. register stores it here and in the active-task repository, execute
 * queues it and hands runTask to a cached thread pool, and end archives it when archivable and
 * drops it from both. runTask walks the block tree with runBlock, runSteps and runStep, and the
 * Running flags are checked before each step that would run, so stop and abort act at step
 * boundaries, while abort and forced cancel also interrupt threads inside a step. Each task or
 * step state change notifies the specification's listeners plus any listener held as a task
 * attribute.
 */
package com.torrotro.deployit.engine.tasker

import java.util
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, Executors, TimeUnit}

import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.engine.api.execution.TaskExecutionState._
import com.torrotro.deployit.engine.api.execution._
import com.torrotro.deployit.engine.api.execution.{StepExecutionState => SS}
import com.torrotro.deployit.engine.spi.execution.{ExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.deployit.engine.tasker.repository.ActiveTaskRepository
import com.torrotro.deployit.engine.tasker.step.PauseStep
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, ITask, StepExitCode}
import com.torrotro.deployit.task.{TaskMetadata, TaskType}
import com.torrotro.deployit.task.archive.TaskArchive
import grizzled.slf4j.Logging
import org.joda.time.DateTime
import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * Runs tasks in the server's own process. A task runs its blocks in order and the children of a
 * parallel block side by side; a failing step fails the task, which then waits for the user to retry,
 * skip or cancel. A task that ends (archive after EXECUTED, or cancel) goes to the archive.
 */
@Component
class TaskExecutionEngine(@Autowired archive: TaskArchive, @Autowired activeTasks: ActiveTaskRepository) extends IEngine with Logging with DisposableBean {
  /**
   * Tasks leave this map only through end; running throws TaskNotFoundException for any id not in
   * it.
   */
  private val tasks = new ConcurrentHashMap[String, Running]()
  /**
   * Each queued task and each child of a parallel block gets a pool thread, and the parent thread
   * waits on its children's futures.
   */
  private val pool = Executors.newCachedThreadPool()
  /**
   * One thread fires every delayed execute set up by schedule.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor()

  override def destroy(): Unit = {
    scheduler.shutdownNow()
    pool.shutdownNow()
  }

  /**
   * Shared between the runner threads and the control calls: stopRequested makes runSteps return
   * STOPPED before the next step, aborted makes it return ABORTED and ends retry loops, and
   * threads holds the threads currently inside a step so abort can interrupt them.
   */
  private class Running(val task: Task) {
    @volatile var stopRequested = false
    @volatile var aborted = false
    val threads: util.Set[Thread] = ConcurrentHashMap.newKeySet[Thread]()
  }

  override def register(spec: TaskSpecification): String = {
    // Without an id in the specification a random UUID becomes the task id.
    val task = new Task(spec, Option(spec.getId).getOrElse(UUID.randomUUID().toString))
    activeTasks.create(task)
    tasks.put(task.getId, new Running(task))
    task.getId
  }

  override def prepareRollbackAndRegister(taskId: String, spec: TaskSpecification): String = {
    val original = running(taskId).task
    // The metadata is set before register, so create writes it with the new task's rows.
    spec.getMetadata.put(TaskMetadata.ROLLBACK_TASK, taskId)
    spec.getMetadata.put(TaskMetadata.TASK_TYPE, TaskType.ROLLBACK.name)
    // A task in any state other than EXECUTED is cancelled first; if cancel throws, the rollback
    // task is never registered.
    if (original.getState == EXECUTED) archive(taskId) else cancel(taskId)
    register(spec)
  }

  override def retrieve(taskId: String): Task = running(taskId).task

  override def execute(taskId: String): Unit = {
    val r = running(taskId)
    r.task.synchronized {
      val s = r.task.getState
      // an executed task only waits to be archived
      if (s == EXECUTED || s != PENDING && !s.isPassiveAfterExecuting) throw new Checks.IncorrectArgumentException("Task %s cannot be started in state %s", taskId, s)
      // Cleared so a restart after a stop or abort is not ended again before its first step.
      r.stopRequested = false
      r.aborted = false
      transition(r.task, QUEUED)
    }
    // Submitted outside the lock; runTask returns at once unless the task is still QUEUED when its
    // thread starts.
    pool.submit(new Runnable { override def run(): Unit = asOwner(r.task)(runTask(r)) })
  }

  override def schedule(taskId: String, time: DateTime): Unit = {
    val task = running(taskId).task
    task.scheduledDate = time
    scheduler.schedule(new Runnable {
      // Fires only if scheduledDate still equals this time, so a later schedule call supersedes an
      // earlier one; a time already past gives delay 0 and runs at once.
      override def run(): Unit = if (task.scheduledDate == time) execute(taskId)
    }, math.max(0, time.getMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
  }

  override def stop(taskId: String): Unit = {
    val r = running(taskId)
    if (!Set(QUEUED, EXECUTING).contains(r.task.getState)) throw new Checks.IncorrectArgumentException("Task %s is not running", taskId)
    // Only sets the flag: the current step finishes, runSteps then returns STOPPED and runTask
    // moves the task to STOPPED.
    r.stopRequested = true
  }

  override def abort(taskId: String): Unit = {
    val r = running(taskId)
    r.task.synchronized {
      r.task.getState match {
        // The task stays in its state here; runTask moves it to ABORTED once runBlock returns.
        case QUEUED | EXECUTING => r.aborted = true; r.stopRequested = true; r.threads.forEach(_.interrupt())
        // Reads as (not EXECUTED and passive) or PENDING; such idle tasks go straight to ABORTED,
        // with no thread to stop.
        case s if s != EXECUTED && s.isPassiveAfterExecuting || s == PENDING => transition(r.task, ABORTED)
        case s => throw new Checks.IncorrectArgumentException("Task %s cannot be aborted in state %s", taskId, s)
      }
    }
  }

  /** A forced cancel also ends a running task, aborting its steps. */
  override def cancel(taskId: String, force: Boolean): Unit = {
    val r = running(taskId)
    val task = r.task
    // Yields whether the task was EXECUTING; only then is the cancel finished by runTask on its
    // own thread, which sees CANCELLING and calls end.
    val executing = task.synchronized {
      val s = task.getState
      if (force && (s == QUEUED || s == EXECUTING)) { r.aborted = true; r.stopRequested = true; r.threads.forEach(_.interrupt()) }
      // forced again while its steps still run (one ignoring the interrupt), it ends at once
      else if (s != PENDING && !s.isPassiveAfterExecuting && !(force && s == CANCELLING)) throw new Checks.IncorrectArgumentException("Task %s cannot be cancelled in state %s", taskId, s)
      // Skipped on a repeated forced cancel so listeners get no second CANCELLING event.
      if (s != CANCELLING) transition(task, CANCELLING)
      s == EXECUTING
    }
    // an executing task is ended by its own thread once its steps have stopped
    if (!executing) end(task, CANCELLED)
  }

  override def archive(taskId: String): Unit = {
    val task = running(taskId).task
    // Only an EXECUTED task can be archived; it ends as DONE.
    if (task.getState != EXECUTED) throw new Checks.IncorrectArgumentException("Task %s cannot be archived in state %s", taskId, task.getState)
    end(task, DONE)
  }

  private def end(task: Task, state: TaskExecutionState): Unit = {
    // The completion date is set before the transition so listeners see it, and archiving comes
    // before removal, so if archiving throws the task stays registered.
    task.completionDate = DateTime.now
    transition(task, state)
    if (task.getSpecification.isArchivable) archive.archive(task)
    activeTasks.delete(task.getId)
    tasks.remove(task.getId)
  }

  /**
   * Step numbers are 1-based and all are resolved before markSkip, so one unknown number throws
   * and changes none.
   */
  override def skipSteps(taskId: String, steps: util.List[Integer]): Unit = markSkip(taskId, steps.asScala.map(n => stepNr(taskId, n)), skip = true)

  override def unskipSteps(taskId: String, steps: util.List[Integer]): Unit = markSkip(taskId, steps.asScala.map(n => stepNr(taskId, n)), skip = false)

  override def skipStepPaths(taskId: String, paths: util.List[BlockPath]): Unit = markSkip(taskId, paths.asScala.map(p => stepAt(taskId, p)), skip = true)

  override def unskipStepPaths(taskId: String, paths: util.List[BlockPath]): Unit = markSkip(taskId, paths.asScala.map(p => stepAt(taskId, p)), skip = false)

  private def stepNr(taskId: String, n: Int) = retrieve(taskId).getStep(n).asInstanceOf[TaskStep]

  /**
   * The path is absolute; tail drops the top "0", and a null step from Block.getStep falls to the
   * throw.
   */
  private def stepAt(taskId: String, path: BlockPath) = retrieve(taskId).getBlock.asInstanceOf[Block].getStep(path.tail) match {
    case s: TaskStep => s
    case _ => throw new Checks.IncorrectArgumentException("Task %s has no step %s", taskId, path)
  }

  private def markSkip(taskId: String, steps: Iterable[TaskStep], skip: Boolean): Unit = {
    val task = passive(taskId)
    // Skip marks steps still to run or stopped at; unskip only undoes the SKIP mark, never a step
    // already SKIPPED.
    val allowed = if (skip) Set(SS.PENDING, SS.FAILED, SS.PAUSED) else Set(SS.SKIP)
    // Every step is checked before any changes, so one step in a wrong state leaves all steps
    // unchanged.
    steps.find(s => !allowed.contains(s.getState)).foreach(s => throw new Checks.IncorrectArgumentException("Step %s cannot be %s in state %s", s.getDescription, if (skip) "skipped" else "unskipped", s.getState))
    steps.foreach(s => stepTransition(task, s, if (skip) SS.SKIP else SS.PENDING))
  }

  override def addPauseStep(taskId: String, path: BlockPath): Unit = {
    val target = stepAt(taskId, path)
    // The pause step goes at the target's index, so it runs just before the target; path.init is
    // the path of the step block holding the target.
    passive(taskId).getBlock(path.init).foreach { case b: StepBlock => b.taskSteps.add(b.taskSteps.indexOf(target), new TaskStep(new PauseStep)) }
  }

  override def addPauseStep(taskId: String, index: Integer): Unit = {
    val target = stepNr(taskId, index)
    def find(b: Block): Option[StepBlock] = b match {
      // Depth-first search for the first step block whose list holds the target step.
      case s: StepBlock => Some(s).filter(_.taskSteps.contains(target))
      case e: ExecutableBlock => e.blocks.iterator.flatMap(find).nextOption()
    }
    find(passive(taskId).getBlock.asInstanceOf[Block]).foreach(b => b.taskSteps.add(b.taskSteps.indexOf(target), new TaskStep(new PauseStep)))
  }

  override def getAllIncompleteTasks(mode: FetchMode): util.List[TaskWithBlock] =
    // Lists every task still in the map, in no set order.
    tasks.values().asScala.map(r => r.task: TaskWithBlock).toList.asJava

  override def assign(taskId: String, auth: Authentication): Task = {
    val task = retrieve(taskId)
    // Changes no state; asOwner uses the new authentication from the next run on.
    task.setOwner(auth)
    task
  }

  private def running(taskId: String) = Option(tasks.get(taskId)).getOrElse(throw new TaskNotFoundException("engine", taskId))

  private def passive(taskId: String) = {
    val task = retrieve(taskId)
    // an executed task only waits to be archived
    if (task.getState == EXECUTED) throw new Checks.IncorrectArgumentException("Task %s cannot be changed in state %s", taskId, EXECUTED)
    // Only PENDING or passive-after-executing tasks may have steps skipped or pause steps added.
    if (task.getState != PENDING && !task.getState.isPassiveAfterExecuting) throw new Checks.IncorrectArgumentException("Task %s is running", taskId)
    task
  }

  private def runTask(r: Running): Unit = {
    val task = r.task
    task.synchronized {
      // Returns when abort or cancel changed the state before this thread started.
      if (task.getState != QUEUED) return
      // Kept on later runs, so startDate records the first start.
      if (task.startDate == null) task.startDate = DateTime.now
      transition(task, EXECUTING)
    }
    // Runs outside the lock so stop, abort and cancel can take the task's monitor meanwhile.
    val end = runBlock(r, task.getBlock.asInstanceOf[ExecutableBlock])
    task.synchronized {
      // CANCELLING wins, other states set meanwhile are left as they are, then an abort wins over
      // the block's result; only FAILED adds to failureCount.
      if (task.getState == CANCELLING) { this.end(task, CANCELLED); return }
      if (task.getState != EXECUTING) return
      if (r.aborted) transition(task, ABORTED)
      else if (end == BlockExecutionState.FAILED) { task.failureCount += 1; transition(task, FAILED) }
      else if (end == BlockExecutionState.STOPPED) transition(task, STOPPED)
      else transition(task, EXECUTED)
    }
  }

  /** Runs as the task's owner (as the older engine's tasks ran, SecurityTemplate.executeAs): the repository writes of its steps and listeners are his. */
  private def asOwner[T](task: Task)(body: => T): T = {
    SecurityContextHolder.getContext.setAuthentication(task.getAuthentication)
    try body finally SecurityContextHolder.clearContext()
  }

  /** Runs a block and returns the state it ended in. */
  private def runBlock(r: Running, block: ExecutableBlock): BlockExecutionState = {
    // DONE blocks are passed over, so a restart resumes at the first unfinished block.
    if (block.getState == BlockExecutionState.DONE) return BlockExecutionState.DONE
    block.newState(BlockExecutionState.EXECUTING)
    val end = block match {
      case s: StepBlock => runSteps(r, s)
      case p: ParallelBlock =>
        // All children are submitted before any get, so they run together, and this waits for
        // every child even when one fails.
        val results = p.blocks.map(b => pool.submit(() => asOwner(r.task)(runBlock(r, b)))).map(_.get())
        // Priority is ABORTED, then FAILED, then STOPPED; example: results [DONE, STOPPED, FAILED]
        // give FAILED.
        Seq(BlockExecutionState.ABORTED, BlockExecutionState.FAILED, BlockExecutionState.STOPPED).find(results.contains).getOrElse(BlockExecutionState.DONE)
      // Serial blocks, phases and the container run their children in order; the lazy iterator
      // stops at the first child not ending DONE.
      case c => c.blocks.iterator.map(runBlock(r, _)).find(_ != BlockExecutionState.DONE).getOrElse(BlockExecutionState.DONE)
    }
    block.newState(end)
    end
  }

  private def runSteps(r: Running, block: StepBlock): BlockExecutionState = {
    val task = r.task
    // Iterates over a copy of the step list taken when the block starts.
    for (step <- block.taskSteps.asScala.toList) {
      step.getState match {
        case SS.DONE | SS.SKIPPED =>
        // A step marked SKIP becomes SKIPPED without running.
        case SS.SKIP => stepTransition(task, step, SS.SKIPPED)
        // A pause step that paused on an earlier run counts as done when reached again, so
        // resuming goes past it.
        case SS.PAUSED if step.step.isInstanceOf[PauseStep] => stepTransition(task, step, SS.DONE)
        case _ =>
          // The flags are checked only before steps that would run, so skipped and done steps are
          // still passed.
          if (r.aborted) return BlockExecutionState.ABORTED
          if (r.stopRequested) return BlockExecutionState.STOPPED
          val end = runStep(r, step)
          // An abort wins; a paused step stops the block, and any other result fails it.
          if (end != SS.DONE) return if (r.aborted) BlockExecutionState.ABORTED else if (end == SS.PAUSED) BlockExecutionState.STOPPED else BlockExecutionState.FAILED
      }
    }
    BlockExecutionState.DONE
  }

  private def runStep(r: Running, step: TaskStep): StepExecutionState = {
    val task = r.task
    stepTransition(task, step, SS.EXECUTING)
    // Added after the EXECUTING transition; abort and forced cancel interrupt only the threads in
    // this set.
    r.threads.add(Thread.currentThread())
    val end = try {
      var code = StepExitCode.RETRY
      // A RETRY result runs the step again with a fresh context until it returns another code or
      // the task is aborted.
      while (code == StepExitCode.RETRY && !r.aborted) code = step.step.execute(new StepContext(task, step))
      code match {
        case StepExitCode.SUCCESS => SS.DONE
        case StepExitCode.PAUSE => SS.PAUSED
        // Any code but SUCCESS and PAUSE, including RETRY left by an abort, fails the step.
        case _ => SS.FAILED
      }
    } catch {
      // An interrupt from abort or forced cancel fails the step, with a note in its log.
      case e: InterruptedException => step.appendLog(s"Step aborted: $e\n"); SS.FAILED
      case NonFatal(e) => step.appendLog(s"Step failed: $e\n"); logger.warn(s"Step ${step.getDescription} of task ${task.getId} failed", e); SS.FAILED
    } finally {
      r.threads.remove(Thread.currentThread())
      // Clears the interrupt flag so a late interrupt does not hit the next work on this pooled
      // thread.
      Thread.interrupted()
    }
    stepTransition(task, step, end)
    end
  }

  private class StepContext(task: Task, step: TaskStep) extends ExecutionContext {
    /**
     * Each log call ends with a newline, adding one if missing.
     */
    override def logOutput(output: String): Unit = step.appendLog(if (output.endsWith("\n")) output else output + "\n")
    override def logError(error: String): Unit = logOutput(error)
    override def logError(error: String, t: Throwable): Unit = logOutput(s"$error: $t")
    override def getAttribute(name: String): AnyRef = task.attributes.get(name)
    /**
     * A null value removes the attribute, since ConcurrentHashMap holds no null values.
     */
    override def setAttribute(name: String, value: AnyRef): Unit = if (value == null) task.attributes.remove(name) else task.attributes.put(name, value)
    override def getRepository = null
    override def getInspectionContext = task.getSpecification.getInspectionContext
    override def getTask: ITask = task
  }

  private def listeners(task: Task): Seq[ExecutionStateListener] =
    // Gathered again for each event, so a listener set as an attribute mid-run is notified from
    // then on.
    task.getSpecification.getListeners.asScala.toSeq ++ task.attributes.values().asScala.collect { case l: ExecutionStateListener => l }

  private def transition(t: Task, to: TaskExecutionState): Unit = {
    val from = t.getState
    // The new state is set before listeners run, and a throwing listener is only logged so the
    // others and the task go on.
    t.setState(to)
    val event = new TaskExecutionStateEvent {
      override def previousState: TaskExecutionState = from
      override def currentState: TaskExecutionState = to
      override def task: TaskWithSteps = t
    }
    listeners(t).foreach(l => try l.taskStateChanged(event) catch { case NonFatal(e) => logger.error(s"Listener $l failed", e) })
  }

  private def stepTransition(t: Task, s: TaskStep, to: StepExecutionState): Unit = {
    val from = s.getState
    s.setState(to)
    val event = new StepExecutionStateEvent {
      override def previousState: StepExecutionState = from
      override def currentState: StepExecutionState = to
      override def step: StepState = s
      override def task: TaskWithSteps = t
    }
    listeners(t).foreach(l => try l.stepStateChanged(event) catch { case NonFatal(e) => logger.error(s"Listener $l failed", e) })
  }
}
