/*
 * Rebuilds an archived phase container from its stored node: each child node is read as a phase,
 * in iteration order, and the container's shared block properties are then read from the node
 * itself. The companion extractor selects this reader only when the node's blockType names a phase
 * block container.
 */
package com.torrotro.deployit.task.archive.jcr

import com.torrotro.deployit.jcr.JcrUtils
import com.torrotro.deployit.task.archive.{ArchivedPhase, ArchivedPhaseContainer, BlockType}
import com.torrotro.deployit.task.archive.jcr.BlockReader._

import javax.jcr.Node
import scala.collection.convert.ImplicitConversions._
import scala.collection.mutable.ListBuffer

class PhaseContainerReader extends BlockReader {
  override def read(blockNode: Node, loadSteps: Boolean, uptodateModel: Boolean): ArchivedPhaseContainer = {
    // The phase list is filled before the container is built, since ArchivedPhaseContainer
    // receives it through its constructor.
    val phases = ListBuffer.empty[ArchivedPhase]

    val i = blockNode.getNodes
    while (i.hasNext) {
      val nextNode: Node = i.nextNode()
      phases += new PhaseReader().read(nextNode, loadSteps, uptodateModel)
    }

    val block = new ArchivedPhaseContainer(phases)

    readBasicBlockProperties(blockNode, block, uptodateModel)
    block
  }

  /**
   * A task whose top node is already a container needs no wrapping, so it is read directly under
   * the MODEL_UP_TO_DATE flag.
   */
  override def readFirstBlock(taskNode: Node, loadSteps: Boolean) = read(taskNode, loadSteps, MODEL_UP_TO_DATE)
}

object PhaseContainerReader {
  def unapply(blockNode: Node): Option[BlockReader] = {
    if (blockNode.hasProperty("blockType") && JcrUtils.getProperty(blockNode, "blockType").equals(BlockType.PHASE_BLOCK_CONTAINER.name())) {
      Some(new PhaseContainerReader())
    } else
      None
  }
}
