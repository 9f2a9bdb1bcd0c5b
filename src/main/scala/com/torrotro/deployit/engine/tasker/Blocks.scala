package com.torrotro.deployit.engine.tasker

import java.util

import com.torrotro.deployit.engine.api.execution.BlockExecutionState._
import com.torrotro.deployit.engine.api.execution._

import scala.jdk.CollectionConverters._

/** Where a block or step sits in its task: "0" is the top block, "0_2_1" the first child of its second child. */
case class BlockPath(elems: List[String]) {
  def tail: BlockPath = BlockPath(elems.drop(1))
  def init: BlockPath = BlockPath(elems.dropRight(1))
  def /(index: Int): BlockPath = BlockPath(elems :+ index.toString)
  override def toString: String = elems.mkString("_")
}

object BlockPath {
  def apply(path: String): BlockPath = BlockPath(path.split("_").toList.filter(_.nonEmpty))
}

/** A block of a task, live or archived. Paths given to getBlock and getStep are relative to this block. */
trait Block extends BlockState with Serializable {
  def id: BlockPath
  def description: String
  def getId: String = id.toString
  def getDescription: String = description
  def satelliteState_=(state: SatelliteConnectionState): Unit
  def setSatelliteState(state: SatelliteConnectionState): Unit
  def newState[A <: Block](state: BlockExecutionState): Unit
  /** The server restarted while the block ran. */
  def recovered(): Unit
  def getBlock(path: BlockPath): Option[Block]
  def getStepList: util.List[StepState]

  def getStep(path: BlockPath): StepState = getBlock(path.init) match {
    case Some(b: StepBlockState) => b.getSteps.asScala.lift(path.elems.last.toInt - 1).orNull
    case _ => null
  }

  protected def child(blocks: Seq[Block], path: BlockPath): Option[Block] =
    if (path.elems.isEmpty) Some(this)
    else path.elems.head.toIntOption.flatMap(i => blocks.lift(i - 1)).flatMap(_.getBlock(path.tail))
}

/** A block of a live task; its state is set by the engine as it runs. */
abstract class ExecutableBlock(val id: BlockPath, val description: String) extends Block {
  @volatile private var state: BlockExecutionState = PENDING
  @volatile private var satellite: SatelliteConnectionState = _
  override def getState: BlockExecutionState = state
  override def newState[A <: Block](s: BlockExecutionState): Unit = state = s
  override def recovered(): Unit = if (state == EXECUTING) state = STOPPED
  override def satelliteState_=(s: SatelliteConnectionState): Unit = satellite = s
  override def setSatelliteState(s: SatelliteConnectionState): Unit = satellite = s
  override def getSatelliteConnectionState: SatelliteConnectionState = satellite
  override def hasSteps: java.lang.Boolean = false
  def blocks: Seq[ExecutableBlock]
  override def getStepList: util.List[StepState] = blocks.flatMap(_.getStepList.asScala).asJava
  override def getBlock(path: BlockPath): Option[Block] = child(blocks, path)
}

class StepBlock(id: BlockPath, description: String, steps: util.List[TaskStep]) extends ExecutableBlock(id, description) with StepBlockState {
  override def blocks: Seq[ExecutableBlock] = Nil
  override def hasSteps: java.lang.Boolean = true
  override def getSteps: util.List[StepState] = new util.ArrayList[StepState](steps)
  override def getStepList: util.List[StepState] = getSteps
  def taskSteps: util.List[TaskStep] = steps
}

abstract class CompositeBlock(id: BlockPath, description: String, val blocks: Seq[ExecutableBlock], parallel: Boolean)
  extends ExecutableBlock(id, description) with CompositeBlockState {
  override def getBlocks: util.List[BlockState] = blocks.map(b => b: BlockState).asJava
  override def isParallel: Boolean = parallel
}

class SerialBlock(id: BlockPath, description: String, blocks: Seq[ExecutableBlock]) extends CompositeBlock(id, description, blocks, false)

class ParallelBlock(id: BlockPath, description: String, blocks: Seq[ExecutableBlock]) extends CompositeBlock(id, description, blocks, true)

/** A part of the task the user sees and runs on its own; it has the path of the block it wraps, which a path leads to. */
class Phase(val block: ExecutableBlock) extends ExecutableBlock(block.id, block.description) with PhaseState {
  override def blocks: Seq[ExecutableBlock] = Seq(block)
  override def getState: BlockExecutionState = block.getState
  override def newState[A <: Block](s: BlockExecutionState): Unit = block.newState(s)
  override def getBlock(path: BlockPath): Option[Block] = block.getBlock(path)
  def getBlock: Block = block
}

/** The top block of a task, path "0". */
class PhaseContainer(val phases: Seq[Phase]) extends ExecutableBlock(BlockPath("0"), "") with PhaseContainerState {
  override def blocks: Seq[ExecutableBlock] = phases
  override def getBlocks: java.lang.Iterable[PhaseState] = phases.map(p => p: PhaseState).asJava
  def getPhases: util.List[Phase] = phases.asJava
}

/** A block not built yet; build() numbers the blocks and wraps the result in one phase. */
trait BlockBuilder {
  def description: String
  def build(id: BlockPath): ExecutableBlock
  def build(): PhaseContainer = new PhaseContainer(Seq(new Phase(build(BlockPath("0_1")))))
}

object BlockBuilders {
  /** A block of the given steps; every step must be a TaskStep. */
  def steps(description: String, steps: util.List[StepState]): BlockBuilder = builder(description) { id =>
    new StepBlock(id, description, new util.ArrayList[TaskStep](steps.asScala.map(_.asInstanceOf[TaskStep]).asJava))
  }

  def serial(description: String, blocks: util.List[BlockBuilder]): BlockBuilder =
    builder(description)(id => new SerialBlock(id, description, children(id, blocks)))

  def parallel(description: String, blocks: util.List[BlockBuilder]): BlockBuilder =
    builder(description)(id => new ParallelBlock(id, description, children(id, blocks)))

  private def children(id: BlockPath, blocks: util.List[BlockBuilder]) =
    blocks.asScala.toSeq.zipWithIndex.map { case (b, i) => b.build(id / (i + 1)) }

  private def builder(desc: String)(f: BlockPath => ExecutableBlock): BlockBuilder = new BlockBuilder {
    override def description: String = desc
    override def build(id: BlockPath): ExecutableBlock = f(id)
  }
}
