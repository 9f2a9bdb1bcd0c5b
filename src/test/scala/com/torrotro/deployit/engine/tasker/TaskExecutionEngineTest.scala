/*
 * Runs the task execution engine in a Derby-backed context holding the SQL active-task repository
 * and the SQL task archive. It registers tasks built from step blocks and follows them through
 * their states. The engine runs tasks asynchronously, so every check first waits, either with
 * `await` or with a polling loop. Once a task is archived, `engine.retrieve` throws and the task
 * is read from the archive. The tests cover a normal run with archive search and XML export, a
 * failure then skip and retry, a forced cancel, and a parallel block with a pause and an abort.
 */
package com.torrotro.deployit.engine.tasker

import java.util.Arrays.asList

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.engine.api.execution.{StepExecutionState, StepState, TaskExecutionState}
import com.torrotro.deployit.engine.tasker.repository.sql.SqlActiveTaskRepository
import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugin.test.v3.step.DummyLoggingStep
import com.torrotro.deployit.task.ArchivedTaskSearchParameters
import com.torrotro.deployit.task.archive.TaskExporter
import com.torrotro.deployit.task.archive.sql.SqlTaskArchive
import com.thoughtworks.xstream.XStream
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken

import scala.jdk.CollectionConverters._

class TaskExecutionEngineTest {
  /**
   * Lazy, so the database context is built on first use and all three fields share it.
   */
  private lazy val context = MainDatabase.context(MainDatabase.derby("tasker"),
    classOf[SqlActiveTaskRepository], classOf[SqlTaskArchive], classOf[TaskExecutionEngine])
  private lazy val engine = context.getBean(classOf[IEngine])
  private lazy val archive = context.getBean(classOf[SqlTaskArchive])

  /**
   * Wraps the given steps in one steps block named "Steps", owned by user bob so the archive
   * search below can find the task by user.
   */
  private def spec(steps: Step*) = new TaskSpecification(null, "Test task", new UsernamePasswordAuthenticationToken("bob", null), null,
    BlockBuilders.steps("Steps", asList(steps.map(s => new TaskStep(s): StepState): _*)).build(), null, true, true)

  /**
   * Polls every 10 ms for up to 10 seconds. The final assert reports the state actually reached if
   * the wait times out.
   */
  private def await(id: String, state: TaskExecutionState): Unit = {
    val end = System.currentTimeMillis() + 10000
    while (engine.retrieve(id).getState != state && System.currentTimeMillis() < end) Thread.sleep(10)
    assertEquals(state, engine.retrieve(id).getState)
  }

  @Test
  def runsStepsArchivesAndFindsTheTask(): Unit = {
    val id = engine.register(spec(new DummyLoggingStep(5, 1), new DummyLoggingStep(5, 2)))
    engine.execute(id)
    await(id, TaskExecutionState.EXECUTED)
    val task = engine.retrieve(id)
    assertEquals(List(StepExecutionState.DONE, StepExecutionState.DONE), task.getSteps.asScala.map(_.getState).toList)
    // Steps are numbered from 1, so `getStep(2)` is the second logging step.
    assertEquals(2048, task.getStep(2).getLog.length)
    // Dropping the root segment from "0_1_1" leaves a path that the block resolves to its first
    // step.
    assertEquals(task.getStep(1), task.getBlock.asInstanceOf[Block].getStep(BlockPath("0_1_1").tail))
    // Archiving sets the task to DONE and removes it from the engine, as the next two assertions
    // show.
    engine.archive(id)
    assertEquals(TaskExecutionState.DONE, task.getState)
    assertThrows(classOf[TaskNotFoundException], () => engine.retrieve(id))
    // Searches by user and id and loads each result fully, so states, step logs and the start date
    // are available.
    val found = archive.searchForTasks(new ArchivedTaskSearchParameters().executedByUser("bob").withUniqueId(id), false).iterator().asScala.toList.map(_.fully)
    assertEquals(List(id), found.map(_.getId))
    assertEquals(TaskExecutionState.DONE, found.head.getState)
    assertEquals(1024, found.head.getStep(1).getLog.length)
    assertEquals(StepExecutionState.DONE, archive.getTask(id).block("0_1").asInstanceOf[com.torrotro.deployit.engine.api.execution.StepBlockState].getSteps.get(1).getState)
    assertEquals(0, archive.countTotalResults(new ArchivedTaskSearchParameters().executedByUser("alice")))
    val dir = java.nio.file.Files.createTempDirectory("export")
    // Writes the task under a folder named after its start date (yyyyMMdd), in a file named after
    // its id; the trailing callback is ignored here.
    TaskExporter(dir.toString, new XStream()).exportTask(found.head)(_ => ())
    val xml = new String(java.nio.file.Files.readAllBytes(dir.resolve(s"${task.getStartDate.toString("yyyyMMdd")}/$id.xml")))
    assertTrue(xml.contains(id) && xml.contains("Do some logging (2 Kb in 5 ms)"))
  }

  @Test
  def failingStepFailsTaskAndSkippingItCompletesTheRetry(): Unit = {
    val failing = new Step {
      override def getOrder = 1
      override def getDescription = "Fail"
      // Logs an error and then returns FAIL, so the task fails with "broken" in this step's log.
      override def execute(ctx: ExecutionContext): StepExitCode = { ctx.logError("broken"); StepExitCode.FAIL }
    }
    val id = engine.register(spec(new DummyLoggingStep(1, 1), failing))
    engine.execute(id)
    await(id, TaskExecutionState.FAILED)
    assertEquals(StepExecutionState.FAILED, engine.retrieve(id).getStep(2).getState)
    assertEquals("broken\n", engine.retrieve(id).getStep(2).getLog)
    // Path "0_1_2" is the second step of the block. Skipping it lets the rerun finish, and the
    // failure count still records the first failure.
    engine.skipStepPaths(id, asList(BlockPath("0_1_2")))
    engine.execute(id)
    await(id, TaskExecutionState.EXECUTED)
    assertEquals(StepExecutionState.SKIPPED, engine.retrieve(id).getStep(2).getState)
    assertEquals(1, engine.retrieve(id).getFailureCount)
  }

  @Test
  def forcedCancelArchivesTheTaskOnceItsStepHasStopped(): Unit = {
    val id = engine.register(spec(new DummyLoggingStep(60000, 0)))
    engine.execute(id)
    // Waits until the long step is executing so the forced cancel interrupts a running step.
    while (engine.retrieve(id).getStep(1).getState != StepExecutionState.EXECUTING) Thread.sleep(10)
    engine.cancel(id, true)
    val end = System.currentTimeMillis() + 10000
    // Waits up to 10 seconds until `retrieve` fails, which marks the task's move to the archive.
    // There it is CANCELLED, with the interrupted step FAILED.
    while (scala.util.Try(engine.retrieve(id)).isSuccess && System.currentTimeMillis() < end) Thread.sleep(10)
    val archived = archive.getTask(id).fully
    assertEquals((TaskExecutionState.CANCELLED, StepExecutionState.FAILED), (archived.getState, archived.getStep(1).getState))
  }

  @Test
  def runsParallelBlocksSideBySidePausesAndAborts(): Unit = {
    // Each Meet step counts down and then waits up to 5 seconds for the other. Both succeed only
    // if the two steps run at the same time, which proves the parallel block really runs in
    // parallel.
    val latch = new java.util.concurrent.CountDownLatch(2)
    def meet = new Step {
      override def getOrder = 1
      override def getDescription = "Meet"
      override def execute(ctx: ExecutionContext): StepExitCode = { latch.countDown(); if (latch.await(5, java.util.concurrent.TimeUnit.SECONDS)) StepExitCode.SUCCESS else StepExitCode.FAIL }
    }
    def steps(s: Step) = BlockBuilders.steps("s", asList(new TaskStep(s): StepState))
    // A serial root whose first child is a parallel block of two Meet steps and whose second child
    // is a long logging step.
    val block = BlockBuilders.serial("all", asList(BlockBuilders.parallel("both", asList(steps(meet), steps(meet))), steps(new DummyLoggingStep(60000, 0)))).build()
    val id = engine.register(new TaskSpecification(null, "Parallel", null, null, block, null, true, false))
    // Inserts a pause step at "0_1_2_1", ahead of the logging step. The task stops there: the Meet
    // steps are DONE, the pause is PAUSED and the long step is PENDING.
    engine.addPauseStep(id, BlockPath("0_1_2_1"))
    engine.execute(id)
    await(id, TaskExecutionState.STOPPED)
    assertEquals(List(StepExecutionState.DONE, StepExecutionState.DONE, StepExecutionState.PAUSED, StepExecutionState.PENDING),
      engine.retrieve(id).getSteps.asScala.map(_.getState).toList)
    // Resuming runs past the pause into the long step. Aborting it then fails that step and leaves
    // the task ABORTED.
    engine.execute(id)
    while (engine.retrieve(id).getStep(4).getState != StepExecutionState.EXECUTING) Thread.sleep(10)
    engine.abort(id)
    await(id, TaskExecutionState.ABORTED)
    assertEquals(StepExecutionState.FAILED, engine.retrieve(id).getStep(4).getState)
  }
}
