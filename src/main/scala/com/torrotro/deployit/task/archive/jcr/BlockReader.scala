/*
 * Turns the JCR block nodes of an archived task into block-state objects. Extractor objects are
 * tried in order to pick the reader for a node, and the first match wins. BlockReader.apply has no
 * fallback, so a node that matches none of them raises a MatchError. RootBlockReader tries the
 * phase container first and falls back to reading steps straight from the node. The shared helpers
 * copy the id, description and state from a node and wrap a lone first block in a stopped
 * one-phase container.
 */
package com.torrotro.deployit.task.archive.jcr

import javax.jcr.Node

import com.torrotro.deployit.engine.api.execution.BlockExecutionState.STOPPED
import com.torrotro.deployit.engine.api.execution.{BlockExecutionState, BlockState}
import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.task.archive.{ArchivedAbstractBlock, ArchivedPhase, ArchivedPhaseContainer}

import java.util.Arrays.asList

trait BlockReader {

  def read(blockNode: Node, loadSteps: Boolean, uptodateModel: Boolean): BlockState

  def readFirstBlock(taskNode: Node, loadSteps: Boolean): ArchivedPhaseContainer

  protected def readBasicBlockProperties(blockNode: Node, block: ArchivedAbstractBlock, uptodateModel: Boolean) {
    // In the deprecated model the block id always started with 0_1_, so it is added back for that model
    val blockId = if(uptodateModel) blockNode.getName else "0_1_" + blockNode.getName
    block.setId(blockId)
    block.setDescription(JcrUtils.getProperty(blockNode, "blockDescription"))
    // The stored blockState string must name a BlockExecutionState constant, or valueOf fails.
    block.setState(BlockExecutionState.valueOf(JcrUtils.getProperty(blockNode, "blockState")))
  }

  /**
   * The wrapper phase is named phase1, the container has an empty description, and both are marked
   * STOPPED.
   */
  protected def wrapInPhaseContainer(firstBlock: ArchivedAbstractBlock) = {
    val phase = new ArchivedPhase(firstBlock)
    phase.setState(STOPPED)
    phase.setDescription("phase1")
    val container = new ArchivedPhaseContainer(asList(phase))
    container.setState(STOPPED)
    container.setDescription("")
    container
  }
}

object BlockReader {

  def apply(blockNode: Node) = blockNode match {
    case CompositeBlockReader(compositeReader) => compositeReader
    case StepBlockReader(stepBlock) => stepBlock
    case PhaseReader(phaseReader) => phaseReader
    case PhaseContainerReader(phaseContainerReader) => phaseContainerReader
  }

  /**
   * Named values to pass as the uptodateModel flag of read.
   */
  val DEPRECATED_MODEL = false
  val MODEL_UP_TO_DATE = true

}

object RootBlockReader {
  def apply(blockNode: Node) = blockNode match {
    case PhaseContainerReader(containerReader) => containerReader
    case CompositeBlockReader(compositeReader) => compositeReader
    case StepBlockReader(stepBlockReader) => stepBlockReader
    case PhaseReader(phaseReader) => phaseReader
    // No block structure: the steps are read directly
    case _ => new BlockReader {
      override def readFirstBlock(taskNode: Node, loadSteps: Boolean): ArchivedPhaseContainer = new StepReader().readFirstBlock(taskNode, loadSteps)
      // A fresh StepReader is created on each call, and uptodateModel is ignored here.
      override def read(blockNode: Node, loadSteps: Boolean, uptodateModel: Boolean): BlockState = new StepReader().readStepBlock(blockNode, loadSteps)
    }
  }

}
