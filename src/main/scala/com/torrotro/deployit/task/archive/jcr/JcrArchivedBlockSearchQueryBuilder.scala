/*
 * Builds a JCR query object model that finds a node by name below a deployit:task node found by
 * name. The block selector accepts any node type. JcrTaskArchive.getBlock reads the joined row
 * back through the "block" selector name.
 */
package com.torrotro.deployit.task.archive.jcr

import javax.jcr.ValueFactory
import javax.jcr.query.qom._

import com.torrotro.deployit.task.ArchivedBlockSearchParameters
import com.torrotro.deployit.task.archive.jcr.JcrArchivedBlockSearchQueryBuilder._

class JcrArchivedBlockSearchQueryBuilder(queries: QueryObjectModelFactory, values: ValueFactory,
                                         params: ArchivedBlockSearchParameters) {

  def buildQuery(): QueryObjectModel = {
    val taskSelector = queries.selector("deployit:task", "task")
    val blockSelector = queries.selector("{http://www.jcp.org/jcr/nt/1.0}base", BLOCK_SELECTOR_NAME)

    // A descendant join lets the block sit at any depth under the task, so a blockId only has to
    // be unique within one task.
    val join = queries.join(taskSelector, blockSelector, QueryObjectModelConstants.JCR_JOIN_TYPE_INNER, queries.descendantNodeJoinCondition(BLOCK_SELECTOR_NAME, "task"))

    queries.createQuery(join, queries.and(
      nameEquals("task", params.taskId),
      nameEquals(BLOCK_SELECTOR_NAME, params.blockId)
    ), null, null)
  }

  private def nameEquals(selector: String, value: String) =
    queries.comparison(queries.nodeName(selector), QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO, queries.literal(values.createValue(value)))

}

object JcrArchivedBlockSearchQueryBuilder {
  val BLOCK_SELECTOR_NAME = "block"
}
