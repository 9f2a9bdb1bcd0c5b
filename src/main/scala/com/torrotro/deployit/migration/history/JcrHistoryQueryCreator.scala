/*
 * Builds JCR-SQL2 queries that select configuration items by the marker value that
 * JcrBatchProcessor writes. Each query takes the session implicitly and sorts by jcr:id, so
 * batches come back in a stable order.
 */
package com.torrotro.deployit.migration.history

import javax.jcr.Session

import com.torrotro.deployit.migration.history.JcrBatchProcessor._

import scala.collection.convert.ImplicitConversions._

object JcrHistoryQueryCreator {
  /**
   * Matches items whose marker holds none of the three known values. An item tagged with any of
   * them drops out, which lets repeated batches move forward.
   */
  def createToProcessQuery(implicit session: Session) = createQuery(s"""select * from [deployit:configurationItem] where not ($MIGRATED_FIELD = '$MIGRATED' or $MIGRATED_FIELD = '$ERROR' or $MIGRATED_FIELD = '$IGNORED') order by [jcr:id]""")

  def createProcessedQuery(implicit session: Session) = createQuery(s"""select * from [deployit:configurationItem] where $MIGRATED_FIELD = '$MIGRATED' order by [jcr:id]""")

  def createIgnoredQuery(implicit session: Session) = createQuery(s"""select * from [deployit:configurationItem] where $MIGRATED_FIELD = '$IGNORED' order by [jcr:id]""")

  def createErrorQuery(implicit session: Session) = createQuery(s"""select * from [deployit:configurationItem] where $MIGRATED_FIELD = '$ERROR' order by [jcr:id]""")

  /**
   * The complement of createToProcessQuery: items that carry any of the three marker values, as
   * cleared by resetAll.
   */
  def createAllQuery(implicit session: Session) = createQuery(s"""select * from [deployit:configurationItem] where ($MIGRATED_FIELD = '$MIGRATED' or $MIGRATED_FIELD = '$ERROR' or $MIGRATED_FIELD = '$IGNORED') order by [jcr:id]""")

  /**
   * Only creates the query; callers set the limit and execute it.
   */
  private def createQuery(query: String)(implicit session: Session) = session.getWorkspace.getQueryManager.createQuery(query, "JCR-SQL2")
}
