/*
 * Reads a phase node into an ArchivedPhase, where the node's first child holds the block the phase
 * wraps. That child is read by the reader BlockReader returns for it, so the wrapped block's kind
 * is decided there and not here. When a task's first node is itself a phase, readFirstBlock puts
 * it in a one-phase container so callers still receive a container.
 */
package com.torrotro.deployit.task.archive.jcr

import java.util

import com.torrotro.deployit.engine.api.execution.BlockExecutionState
import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.task.archive._
import com.torrotro.deployit.task.archive.jcr.BlockReader.{DEPRECATED_MODEL, _}

import javax.jcr.Node

class PhaseReader extends BlockReader {
  override def read(blockNode: Node, loadSteps: Boolean, uptodateModel: Boolean): ArchivedPhase = {
    // Only the first child is read; a phase node without children makes nextNode throw
    // NoSuchElementException.
    val underlyingBlockNode = blockNode.getNodes.nextNode
    val underlyingBlock = BlockReader(underlyingBlockNode).read(underlyingBlockNode, loadSteps, uptodateModel).asInstanceOf[ArchivedAbstractBlock]
    val block = new ArchivedPhase(underlyingBlock)
    readBasicBlockProperties(blockNode, block, uptodateModel)
    block
  }

  override def readFirstBlock(taskNode: Node, loadSteps: Boolean) = {
    val phase = read(taskNode, loadSteps, DEPRECATED_MODEL)
    val phaseContainer = new ArchivedPhaseContainer(util.Arrays.asList(phase))
    phaseContainer.setState(BlockExecutionState.STOPPED)
    phaseContainer.setDescription("")
    phaseContainer
  }

}

object PhaseReader{
  def unapply(blockNode: Node) = {
    if (blockNode.hasProperty("blockType") && JcrUtils.getProperty(blockNode, "blockType").equals(BlockType.PHASE_BLOCK.name())) {
      Some(new PhaseReader)
    } else {
      None
    }
  }
}
