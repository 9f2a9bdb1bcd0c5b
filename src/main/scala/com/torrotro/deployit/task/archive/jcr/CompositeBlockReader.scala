/*
 * Rebuilds an archived composite block from a JCR node, reading each child node in turn through
 * BlockReader's dispatch so that nested blocks of any type are read in node order. The companion's
 * extractor picks this reader only when the node's blockType property equals the composite block's
 * name.
 */
package com.torrotro.deployit.task.archive.jcr

import javax.jcr.Node

import com.torrotro.deployit.engine.api.execution.BlockState
import com.torrotro.deployit.task.archive.BlockType._
import com.torrotro.deployit.jcr.JcrUtils._
import com.torrotro.deployit.task.archive.ArchivedAbstractBlock
import com.torrotro.deployit.task.archive.ArchivedCompositeBlock
import com.torrotro.deployit.task.archive.ArchivedPhaseContainer

import scala.collection.convert.ImplicitConversions._

object CompositeBlockReader {

  def unapply(blockNode: Node): Option[BlockReader] = {
    // The hasProperty guard keeps getProperty from being asked for a property the node does not
    // have.
    if (blockNode.hasProperty("blockType") && getProperty(blockNode, "blockType") == COMPOSITE_BLOCK.name) {
      Some(new CompositeBlockReader)
    } else {
      None
    }
  }

}

class CompositeBlockReader extends BlockReader {

  import BlockReader._

  override def read(blockNode: Node, loadSteps: Boolean, uptodateModel: Boolean): ArchivedAbstractBlock = {
    val block = new ArchivedCompositeBlock
    readBasicBlockProperties(blockNode, block, uptodateModel)
    block.setParallel(getProperty(blockNode, "isParallel").toBoolean)
    val childBlocks = scala.collection.mutable.ListBuffer.empty[BlockState]
    val i = blockNode.getNodes
    while (i.hasNext) {
      val nextNode = i.nextNode()
      // Each child chooses its own reader through BlockReader(nextNode), so a child may be another
      // composite, and the recursion follows the tree to any depth.
      childBlocks += BlockReader(nextNode).read(nextNode, loadSteps, uptodateModel)
    }
    block.setBlocks(childBlocks)
    block
  }

  override def readFirstBlock(taskNode: Node, loadSteps: Boolean): ArchivedPhaseContainer = {
    // The task node itself is read as the top block, with the deprecated-model flag passed in
    // place of a caller-chosen uptodateModel.
    val firstBlock = read(taskNode, loadSteps, DEPRECATED_MODEL)
    wrapInPhaseContainer(firstBlock)
  }
}
