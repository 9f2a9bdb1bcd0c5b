/*
 * Resolves block paths in archived block trees and gathers their steps.
 */
package com.torrotro.deployit.task.archive

import java.util

import com.torrotro.deployit.engine.api.execution.{BlockState, StepState}
import com.torrotro.deployit.engine.tasker.{Block, BlockPath}

import scala.jdk.CollectionConverters._

/** Walks archived block trees the way live blocks are walked. */
object Archived {
  def child(self: Block, blocks: util.List[_ <: BlockState], path: BlockPath): Option[Block] =
    // Path elements are 1-based child numbers, so "2" picks the second block. A non-number, an
    // index out of range or a child that is not a Block gives None.
    if (path.elems.isEmpty) Some(self)
    else path.elems.head.toIntOption.flatMap(i => blocks.asScala.lift(i - 1)).collect { case b: Block => b }.flatMap(_.getBlock(path.tail))

  def steps(blocks: util.List[_ <: BlockState]): util.List[StepState] =
    // Children that are not Blocks contribute no steps.
    blocks.asScala.collect { case b: Block => b.getStepList.asScala }.flatten.asJava
}
