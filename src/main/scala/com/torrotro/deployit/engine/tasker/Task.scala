/*
 * Holds a registered task's live state around its specification. The execution state, owner, dates
 * and failure count are volatile fields the engine writes, while every step view is derived on
 * each call from the specification's block tree. getSteps flattens the blocks' step lists in
 * order, and the step numbers taken by getStep and returned by getCurrentStepNrs are 1-based
 * positions in that flat list. Absolute block paths begin with the top block's "0", which
 * getBlock(path) drops before walking the tree.
 */
package com.torrotro.deployit.engine.tasker

import java.util
import java.util.concurrent.ConcurrentHashMap

import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.engine.api.execution.TaskExecutionState._
import com.torrotro.deployit.engine.api.execution._
import com.torrotro.deployit.plugin.api.flow.ITask
import org.joda.time.DateTime
import org.springframework.security.core.Authentication

import scala.jdk.CollectionConverters._

/** A registered task: its specification, where it is in its life, and its block tree of steps. */
class Task(spec: TaskSpecification, val getId: String) extends TaskWithBlock with TaskWithSteps with ITask with Serializable {
  @volatile private var state: TaskExecutionState = PENDING
  /**
   * The owner is the authentication's name, or null when the specification carries no
   * authentication; setOwner replaces both together.
   */
  @volatile private var owner: String = Option(spec.getAuthentication).map(_.getName).orNull
  @volatile private var authentication: Authentication = spec.getAuthentication
  @volatile var startDate: DateTime = _
  @volatile var completionDate: DateTime = _
  @volatile var scheduledDate: DateTime = _
  @volatile var failureCount = 0
  /**
   * The tree is read from the specification once and shared with the engine, so the step lists
   * below are rebuilt from it on each call and show pause steps added later.
   */
  private val block = spec.getBlock
  /** The attributes steps share through their ExecutionContext. */
  val attributes = new ConcurrentHashMap[String, AnyRef](util.Map.of("config", spec.getConfig))

  def getSpecification: TaskSpecification = spec
  override def getDescription: String = spec.getDescription
  override def getState: TaskExecutionState = state
  def setState(s: TaskExecutionState): Unit = state = s
  override def getScheduledDate: DateTime = scheduledDate
  override def getStartDate: DateTime = startDate
  override def getCompletionDate: DateTime = completionDate
  override def getSteps: util.List[StepState] = block.getStepList
  /**
   * Casts each step to TaskStep, so a block holding another StepState kind throws
   * ClassCastException here.
   */
  def taskSteps: Seq[TaskStep] = getSteps.asScala.toSeq.map(_.asInstanceOf[TaskStep])
  /**
   * Example: with 3 steps, stepNr 1 reads index 0, while 0 or 4 lift to None and throw.
   */
  override def getStep(stepNr: Int): StepState = getSteps.asScala.lift(stepNr - 1).getOrElse(throw new Checks.IncorrectArgumentException("Task %s has no step %s", getId, stepNr))
  override def getNrSteps: Int = getSteps.size
  override def getCurrentStepNrs: util.List[Integer] =
    // Example: if steps 2 and 5 both run under a parallel block, this returns [2, 5].
    taskSteps.zipWithIndex.collect { case (s, i) if s.getState == StepExecutionState.EXECUTING => Integer.valueOf(i + 1) }.asJava
  /**
   * Returns 0 when no step is executing.
   */
  override def getCurrentStepNr: Int = getCurrentStepNrs.asScala.headOption.map(_.intValue).getOrElse(0)
  override def getMetadata: util.Map[String, String] = spec.getMetadata
  override def getFailureCount: Int = failureCount
  override def getOwner: String = owner
  override def getUsername: String = owner
  def getAuthentication: Authentication = authentication
  def setOwner(auth: Authentication): Unit = { authentication = auth; owner = auth.getName }
  override def getPackageDependencies: util.List[TaskPackageDependency] = spec.getPackageDependencies
  override def getBlock: BlockState = block
  /** The block at an absolute path such as "0_1_2". */
  def getBlock(path: BlockPath): Option[Block] = block.getBlock(path.tail)
  override def getActiveBlocks: util.List[String] = {
    def active(b: Block): Seq[String] = b match {
      // A Phase reports its wrapped block's id and state, so both list the same id, which distinct
      // then collapses to one.
      case e: ExecutableBlock => (if (e.getState == BlockExecutionState.EXECUTING) Seq(e.getId) else Nil) ++ e.blocks.flatMap(active)
      case _ => Nil
    }
    active(block).distinct.asJava
  }
}
