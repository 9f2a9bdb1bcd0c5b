/*
 * Reads a step block node into an ArchivedStepBlock. The shared block properties come from the
 * node itself. Its children are taken as step nodes in iteration order and read by StepReader only
 * when loadSteps is set, so callers can skip step detail. The companion extractor matches nodes
 * whose blockType names a step block.
 */
package com.torrotro.deployit.task.archive.jcr

import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.engine.api.execution.StepState
import com.torrotro.deployit.task.archive.jcr.BlockReader._
import com.torrotro.deployit.task.archive.{ArchivedPhaseContainer, ArchivedStepBlock, BlockType}

import javax.jcr.Node
import scala.collection.convert.ImplicitConversions._
import scala.collection.mutable.ListBuffer

class StepBlockReader extends BlockReader {
  override def read(blockNode: Node, loadSteps: Boolean, uptodateModel: Boolean): ArchivedStepBlock = {
    val block = new ArchivedStepBlock()
    readBasicBlockProperties(blockNode, block, uptodateModel)
    if (loadSteps) {
      block.setSteps(getSteps(blockNode, loadSteps, uptodateModel))
    }
    block
  }

  /**
   * Builds an immutable List of the block node's children in iteration order; a block node without
   * children yields an empty list.
   */
  private def getSteps(blockNode: Node, loadSteps: Boolean, uptodateModel: Boolean): Seq[StepState] = {
    val steps = ListBuffer.empty[StepState]

    val nodes = blockNode.getNodes
    while (nodes.hasNext) {
      steps += new StepReader().read(nodes.nextNode, loadSteps, uptodateModel)
    }

    steps.toList
  }

  override def readFirstBlock(taskNode: Node, loadSteps: Boolean): ArchivedPhaseContainer = {
    // A step block at the top of a task is read under DEPRECATED_MODEL and wrapped, so the caller
    // gets a phase container.
    val firstBlock = read(taskNode, loadSteps, DEPRECATED_MODEL)
    wrapInPhaseContainer(firstBlock)
  }

}

object StepBlockReader {
  def unapply(blockNode: Node): Option[BlockReader] = {
    if (blockNode.hasProperty("blockType") && JcrUtils.getProperty(blockNode, "blockType").equals(BlockType.STEP_BLOCK.name())) {
      Some(new StepBlockReader())
    } else
      None
  }

}
