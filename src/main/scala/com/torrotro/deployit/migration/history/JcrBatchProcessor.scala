/*
 * Walks JCR configuration-item nodes in bounded batches and tags each one with a marker property,
 * so later queries can tell migrated, skipped and failed items apart. processBatch fetches up to
 * batchSize unmarked items and passes each item with its version ancestors to a caller block, then
 * tags it migrated, ignored or error. resetAll and resetErrors clear the marker on the items they
 * select. Each call runs in one jcrTemplate session, and every node is saved as soon as it is
 * tagged.
 */
package com.torrotro.deployit.migration.history

import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.migration.history.JcrBatchProcessor._
import com.torrotro.deployit.migration.history.JcrHistoryQueryCreator._
import com.torrotro.deployit.repository.sql.CiHistoryRepository
import com.torrotro.deployit.repository.sql.base.pathToId
import grizzled.slf4j.Logging
import javax.jcr.{ItemNotFoundException, Node, Session}

import scala.collection.convert.ImplicitConversions._

class JcrBatchProcessor(val jcrTemplate: JcrTemplate) extends Logging {

  def resetAll(batchSize: Int) = reset(batchSize, { session =>
    createAllQuery(session)
  })

  def resetErrors(batchSize: Int) = reset(batchSize, { session =>
    createErrorQuery(session)
  })

  private def reset(batchSize: Int, q: (Session) => (javax.jcr.query.Query)) = {
    // A null value removes the marker property under the JCR API, so the node no longer matches
    // any of the marked-state queries.
    processNodes(batchSize, q)({ (session, node) =>
      markNode(session, node, null)
    })
  }

  /**
   * Returns false only when the query finds no unmarked node. Each visited node gets tagged, which
   * drops it from the next query, so repeated calls work through the items until one returns
   * false.
   */
  def processBatch(batchSize: Int, block: (Session, String, Seq[Node]) => Unit): Boolean = {
    processNodes(batchSize, { session => createToProcessQuery(session) })({ (session, node) =>
      try {
        val id = pathToId(node.getPath)

        if (shouldMigrateHistory(node, id)) {
          // The block gets the live node first, then its frozen predecessors, nearest first.
          block(session, id, node :: predecessors(node, session))
          markNode(session, node, MIGRATED)
        } else {
          markNode(session, node, IGNORED)
        }
      } catch {
        // A failure tags the node as error, so createToProcessQuery stops returning it;
        // resetErrors can queue it again.
        case t: Throwable =>
          logger.warn(s"Cannot process ${node.getPath}.", t)
          markNode(session, node, ERROR)
      }
    })
  }

  private def shouldMigrateHistory(liveNode: Node, id: String): Boolean = {
    val ciType = HistoryMigrator.getType(liveNode)
    // An item whose type does not exist is still migrated; only known types are filtered by
    // shouldVersion.
    !ciType.exists || CiHistoryRepository.shouldVersion(id, ciType)
  }

  private def processNodes(batchSize: Int, q: (Session) => (javax.jcr.query.Query))(withNode: (Session, Node) => Unit): Boolean = {
    jcrTemplate.execute[Boolean]({ session =>
      val query = q(session)
      // The batch size caps how many rows this single query returns, not the total number of rows
      // processed.
      query.setLimit(batchSize)
      val nodes = query.execute.getNodes
      if (nodes.hasNext) {
        while (nodes.hasNext) {
          withNode(session, nodes.nextNode())
        }
        true
      } else
        false
    })
  }

  // Follows the version chain back while the frozen nodes are configuration items
  private def predecessors(node: Node, session: Session): List[Node] = try {
    // Only the first value of the predecessors property is followed, so the chain is linear.
    val predecessor = session.getNodeByIdentifier(node.getProperty("{http://www.jcp.org/jcr/1.0}predecessors").getValues().head.getString())
    val frozenNode = predecessor.getNode("jcr:frozenNode")
    if (frozenNode.hasProperty("$configuration.item.type")) {
      frozenNode :: predecessors(predecessor, session)
    } else {
      Nil
    }
  } catch {
    case inf: ItemNotFoundException =>
      logger.info(s"Could not get predecessors for ${node.getPath}: ${inf.getMessage}.")
      Nil
  }

  protected def markNode(session: Session, node: Node, value: String) {
    node.setProperty(MIGRATED_FIELD, value)
    // The session is saved after each node, so a later failure leaves earlier tags in place.
    session.save()
  }
}

object JcrBatchProcessor {
  final val MIGRATED_FIELD = "migrated"
  final val MIGRATED = "yes"
  final val ERROR = "error"
  final val IGNORED = "no"
}
