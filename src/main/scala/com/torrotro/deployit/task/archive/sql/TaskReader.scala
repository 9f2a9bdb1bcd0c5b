/*
 * Parses a Reader's JSON into archived task data through Jackson: the whole task, the task without
 * steps, one block, or the metadata map. Each public method starts a fresh parse on the one shared
 * reader.
 */
package com.torrotro.deployit.task.archive.sql

import java.io.Reader

import com.fasterxml.jackson.core.filter.{FilteringParserDelegate, TokenFilter}
import com.torrotro.deployit.engine.api.execution.BlockState
import com.torrotro.deployit.engine.tasker._
import com.torrotro.deployit.task.archive.{ArchivedStepBlock, ArchivedTask}

trait TaskReader {
  def reader: Reader
  def fully: ArchivedTask = patchPhaseContainer(unfiltered)
  /**
   * includePath keeps the enclosing structure so the result still binds as ArchivedTask, and
   * allowMultiple keeps every match.
   */
  def withoutSteps: ArchivedTask = patchPhaseContainer(mapper.readerFor(classOf[ArchivedTask]).readValue(filter(NoStepsFilter, includePath = true, allowMultiple = true)))
  def block(blockId: String): BlockState = if ("FAKE".equals(blockId)) {
	  // the FAKE block wraps all steps of the task
	  val steps = fully.getSteps
	  val result = new ArchivedStepBlock
	  result.setSteps(steps)
	  result
	}
	else {
	  // Resolves the path after its first segment from the root block; a missing block yields
	  // null.
	  unfiltered.getBlock.asInstanceOf[Block].getBlock(BlockPath(blockId).tail).orNull
	}
  /**
   * Without path or multiple matches, only the first matched value is returned, as a bare map.
   */
  def metadata: java.util.Map[String, String] = mapper.readerFor(classOf[java.util.Map[String, String]]).readValue(filter(MetadataFilter, includePath = false, allowMultiple = false))

  private def unfiltered: ArchivedTask = mapper.readerFor(classOf[ArchivedTask]).readValue(reader)

  private def filter(filter: TokenFilter, includePath: Boolean, allowMultiple: Boolean) = {
	new FilteringParserDelegate(mapper.getFactory.createParser(reader), filter, includePath, allowMultiple)
  }
}
