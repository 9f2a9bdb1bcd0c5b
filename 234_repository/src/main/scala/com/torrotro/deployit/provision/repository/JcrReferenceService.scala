/*
 * For each CI id slated for deletion in a change set whose node still exists in the JCR
 * repository, builds a map from that id to a list of node paths. The list holds the owners of
 * "members" references to the node and every configuration item beneath it, found by a JCR-SQL2
 * descendant query. The public entry opens a session through the template holder; the private
 * helpers recurse over JCR iterators, each carrying an accumulator map keyed by the single id
 * being processed. References that come from the deleted node's own parent through a containment
 * list-of-CI property are ignored.
 */
package com.torrotro.deployit.provision.repository

import java.util.{Iterator => JIterator, List => JList}
import javax.jcr._
import javax.jcr.query.Query

import com.torrotro.deployit.jcr.RuntimeRepositoryException
import com.torrotro.deployit.jcr.JcrTemplateHolder
import com.torrotro.deployit.plugin.api.reflect.PropertyKind.LIST_OF_CI
import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, Type}
import com.torrotro.deployit.provision.RefMap
import com.torrotro.deployit.repository.{ChangeSet, JcrPathHelper}

import scala.collection.convert.ImplicitConversions._

object JcrReferenceService extends ReferenceService {
  private val QUERY_PREFIX: String = "SELECT ci.* FROM [deployit:configurationItem] AS ci"

  override def findNodeReferences(changeSet: ChangeSet): RefMap = {
      // The session is marked implicit so findNodeRefs can take it without passing it explicitly.
      JcrTemplateHolder.get().execute[RefMap] { implicit session =>
          findNodeRefs(changeSet)
      }
  }

  private def findNodeRefs(changeSet: ChangeSet)(implicit session: Session): RefMap = {
        def nodeExists(deleteNodeId: String) : Boolean = {
          session.nodeExists(JcrPathHelper.getAbsolutePathFromId(deleteNodeId))
        }

        // Ids with no existing node are dropped, and an id with neither references nor descendants
        // produces an empty map, so it gets no key in the result.
        changeSet.getDeleteCiIds filter nodeExists flatMap { id =>
          val node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id))
          val deletedEntityRefs = collect(node.getReferences, node, id)
          val nodes = findNodesByParent(id, session)
          // The type ascription turns the Scala List into a java.util.List through the implicit
          // conversions, which gives the Java iterator the helper expects.
          addChildrenNodesToDeletedEntityRefs((nodes: JList[Node]).iterator(), id, deletedEntityRefs)
        } toMap
  }

  // Records the parent paths of "members" references, skipping those from the parent's own list of CIs.
  private def collect(references: PropertyIterator, node: Node, deleteNodeId: String, deletedEntityRefs: RefMap = Map()) : RefMap = {
        references match {
            case ref if ref.hasNext =>
                val property = ref.nextProperty()
                if (!isParentListCiReference(property, node)) {
                    property.getName match {
                       case "members" =>
                           val deletedEntityRef = deletedEntityRefs get deleteNodeId match {
                              // Paths are prepended, so the list ends up in reverse iteration
                              // order.
                              case Some(list) => Map(deleteNodeId -> (property.getParent.getPath :: list))
                              case None       => Map(deleteNodeId -> List(property.getParent.getPath))
                          }
                          collect(ref, node, deleteNodeId, deletedEntityRef)

                       case _ => collect(ref, node, deleteNodeId, deletedEntityRefs)
                    }
                } else collect(ref, node, deleteNodeId, deletedEntityRefs)
            // An exhausted iterator returns the accumulator, which is the empty default map if
            // nothing was recorded.
            case _ => deletedEntityRefs
        }
  }

  /**
   * Prepends each descendant path onto the list from collect, so descendants come before reference
   * owners; with an empty iterator the map passes through unchanged.
   */
  private def addChildrenNodesToDeletedEntityRefs(iterator: JIterator[Node], deleteNodeId: String, deletedEntityRefs: RefMap = Map()): RefMap ={

     iterator match {
         case iter if iter.hasNext =>
            val node = iter.next()
             val deleteMap =   deletedEntityRefs get deleteNodeId match {
                              case Some(list) => Map(deleteNodeId -> (node.getPath :: list))
                              case None       => Map(deleteNodeId -> List(node.getPath))
                            }
                addChildrenNodesToDeletedEntityRefs(iter, deleteNodeId, deleteMap)
         case _ => deletedEntityRefs
     }

  }

  private def findNodesByParent(deleteNodeId: String , session: Session): List[Node] = {
    try {
      val queryManager = session.getWorkspace.getQueryManager
      // Single quotes are doubled so the id stays inside the JCR-SQL2 string literal
      val query = queryManager.createQuery(QUERY_PREFIX + " WHERE ISDESCENDANTNODE(ci,'/" + deleteNodeId.replace("'", "''") + "')",
          Query.JCR_SQL2)
      val nodes: NodeIterator = query.execute.getNodes
      collectNodes(nodes)
    } catch {
      // JCR failures are rethrown as the unchecked repository exception, keeping the cause.
      case ex: RepositoryException => throw new RuntimeRepositoryException("Exception Occured while executing the Query", ex)
      // Any other throwable, errors included, is wrapped in an IllegalStateException.
      case ex: Throwable => throw new IllegalStateException("Exception Occured while executing the Query",ex)
    }
  }

  /**
   * Appends each node, so the list keeps the order in which the query returned the nodes.
   */
  private def collectNodes(nodes: NodeIterator ,nodeList: List[Node] = Nil): List[Node] ={
     if (nodes.hasNext) {
        collectNodes(nodes, nodeList :+ nodes.nextNode())
     } else
       nodeList
  }

  @throws(classOf[RepositoryException])
  private def isParentListCiReference(referenceProperty: Property, nodeToBeDeleted: Node): Boolean =
    // For example, when deleting /A/b, a reference held by /A is skipped only if /A's descriptor
    // for that property is a containment LIST_OF_CI.
    nodeToBeDeleted.getParent.getPath == referenceProperty.getParent.getPath &&
      (descriptorOf(referenceProperty).isAsContainment &&
        descriptorOf(referenceProperty).getKind == LIST_OF_CI)

  @throws(classOf[RepositoryException])
  private[repository] def typeOf(node: Node): Type = {
    // The CI type name is read from a string property stored on the node.
    Type.valueOf(node.getProperty("$configuration.item.type").getString)
  }

  @throws(classOf[RepositoryException])
  private[repository] def descriptorOf(property: Property): PropertyDescriptor = {
    // Looks the descriptor up by property name on the type of the node that owns the property.
    typeOf(property.getParent).getDescriptor.getPropertyDescriptor(property.getName)
  }

}

/**
 * Abstraction over reference lookup, implemented above by the JCR-backed object.
 */
trait ReferenceService {
  def findNodeReferences(changeSet: ChangeSet): RefMap
}
