/*
 * Keeps the roles local to one configuration item as child nodes of that item's JCR node, each
 * holding a name, a principals list and a list of member-role ids. Every public read or write
 * resolves the item id to an absolute path, runs inside the template's session and throws
 * NotFoundException when no node exists there. Reading lists the children whose names carry the
 * local prefix and turns stored member-role ids back into names. It uses the roles a subclass
 * returns from getRoles. Writing replaces all local role children, saves the session and returns
 * the roles read back from the node.
 */
package com.torrotro.xlplatform.security

import java.util
import java.util.UUID
import javax.jcr.{Node, Session}

import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.jcr.{JcrTemplate, ScalaJcrTemplate}
import com.torrotro.xlplatform.security.JcrLocalRoleService._
import com.torrotro.deployit.security.{JcrPermissions, Permissions, Role}
import ScalaJcrTemplate._
import com.torrotro.deployit.repository.PathHelper
import org.slf4j.LoggerFactory
import org.springframework.security.core.Authentication

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * Subclasses must implement getRoles(rolePattern, paging, order) and
 * getRoles.
 */
abstract class JcrLocalRoleService(jcrTemplate: JcrTemplate) {
  private val logger = LoggerFactory.getLogger(classOf[JcrLocalRoleService])

  def getRoles(onConfigurationItem: String): util.List[Role] = {
    readRoleAssignments(onConfigurationItem, null, null, null)
  }

  def getRoles(onConfigurationItem: String, rolePattern: String, paging: Paging, order: Ordering): util.List[Role] = {
    readRoleAssignments(onConfigurationItem, rolePattern, paging, order)
  }

  def getRolesFor(auth: Authentication, memberRoles: util.List[Role], onConfigurationItem: String):util.List[Role] = {
    getRolesFor(Permissions.authenticationToPrincipals(auth), memberRoles, onConfigurationItem)
  }

  /**
   * Keeps a local role if any of its principals is in principals, or any of its member roles has
   * the same name as one of memberRoles.
   */
  def getRolesFor(principals: util.Collection[String], memberRoles: util.List[Role], onConfigurationItem: String): util.List[Role] = {
    val roles = readRoleAssignments(onConfigurationItem, null, null, null)
    val memberRoleNames = memberRoles.asScala.map(role => role.getName)
    roles.asScala.filter(role => {
      role.getPrincipals.asScala.exists(principals.contains) || role.getRoles.asScala.exists(memberRoleNames.contains)
    }).asJava
  }

  def readRoleAssignments(onConfigurationItem: String, rolePattern: String, paging: Paging, order: Ordering): util.List[Role] = {
    readNode(onConfigurationItem) { node => readRole(node).asJava }
  }

  def writeRoleAssignments(onConfigurationItem: String, roles: util.List[Role]): Unit = {
    updateNode(onConfigurationItem) { node => writeRole(node, roles.asScala) }
  }


  //
  // Read/write roles from/to JCR
  //

  private def readRole(node: Node): Seq[Role] = {
    logger.debug(s"Reading roles from node [${node.getPath}]")
    // Built once per read from the subclass's global roles, so member-role ids are resolved
    // against that list.
    val rolesById = JcrPermissions.buildLookupById(getRoles)
    val roles = readRoleNodesOf(node).map(readRole(rolesById))
    logger.debug(s"[${roles.length}] roles read from node [${node.getPath}]")
    roles
  }

  private def writeRole(node: Node, roles: Seq[Role]): Seq[Role] = {
    // Old local roles are removed first, so roles absent from the new list disappear. Nothing is
    // saved until updateNode calls save after this returns.
    removeRoleNodesOf(node)
    addRoleNodesTo(node, roles)
    readRole(node)
  }

  private def readRoleNodesOf(node: Node): Seq[Node] = {
    // getNodes with a name glob returns only children whose names start with the local prefix.
    node.getNodes(LOCAL_ROLE_NODE_SEARCH_PATTERN).asInstanceOf[util.Iterator[Node]].asScala.toSeq
  }

  private def removeRoleNodesOf(node: Node): Unit = {
    logger.debug(s"Removing roles from node [${node.getPath}]")
    readRoleNodesOf(node).foreach { _.remove() }
  }

  private def addRoleNodesTo(node: Node, roles: Seq[Role]): Unit = {
    roles.foreach { role =>
      logger.debug(s"Adding role [${role.getName}] to node [${node.getPath}]")

      // Assigned Roles are referenced by ID, so a local Role without an id gets a generated one,
      // which is saved together with the Role.
      val roleId = if (role.getId != null && ! role.getId.isEmpty) {
        role.getId
      } else {
        JcrLocalRoleService.LOCAL_ROLE_NODE_PREFIX.concat(UUID.randomUUID().toString)
      }
      role.setId(roleId)

      // Member roles are stored by id, so each listed name must be one of the subclass's global
      // roles.
      val rolesByName = JcrPermissions.buildLookupByName(getRoles)
      val roleNode = node.addNode(roleId)
      roleNode.setProperty(NAME_PROPERTY, role.getName)
      roleNode.setProperty(PRINCIPALS_PROPERTY, JcrPermissions.joinIds(role.getPrincipals))
      roleNode.setProperty(ROLES_PROPERTY, JcrPermissions.joinIds(roleNamesToIds(role.getRoles.asScala, rolesByName).asJava))
    }
  }

  private def readRole(rolesById: util.Map[String, Role])(node: Node): Role = {
    val id = node.getName
    val name = node.getProperty(NAME_PROPERTY).getString
    // Member-role ids with no matching global role are dropped rather than failing the read.
    val roles = roleIdsToNames(JcrPermissions.splitIds(node.getProperty(ROLES_PROPERTY).getString).asScala, rolesById)
    val principals = JcrPermissions.splitIds(node.getProperty(PRINCIPALS_PROPERTY).getString)
    new Role(id, name, principals, roles.asJava)
  }

  private def roleIdsToNames(rolesIds: Seq[String], rolesById: util.Map[String, Role]): Seq[String] = {
    // Unknown ids map to this placeholder, and its name is filtered out in the next step.
    val missingRole = new Role(null)
    rolesIds
      .map(roleId => rolesById.getOrDefault(roleId, missingRole).getName)
      .filterNot(name => name == missingRole.getName)
  }

  private def roleNamesToIds(rolesNames: Seq[String], rolesByName: util.Map[String, Role]): Seq[String] = {
    rolesNames.map { roleName =>
      // An unknown name makes checkArgument report "Role [name] not found" before any id is looked
      // up.
      Checks.checkArgument(rolesByName.containsKey(roleName), "Role [%s] not found", roleName)
      rolesByName.get(roleName).getId
    }
  }

  //
  // JCR helpers
  //

  private def readNode[T](id: String)(callback: (Node) => T): T = {
    withNodeAndSession(id) { (node, session) =>
      callback(node)
    }
  }

  private def updateNode[T](id: String)(callback: (Node) => T): T = {
    withNodeAndSession(id) { (node, session) =>
      val result = callback(node)
      // Only updates save the session, so changes are kept only when the callback returns without
      // throwing.
      session.save()
      result
    }
  }

  private def withNodeAndSession[T](id: String)(callback: (Node, Session) => T): T = {
    // The type ascription relies on the conversion imported from ScalaJcrTemplate to get the Scala
    // execute method.
    val template: ScalaJcrTemplate = jcrTemplate
    template.execute { session =>
      // Any failure from getNode, not just a missing path, is reported as the configuration item
      // not being found.
      Try(session.getNode(PathHelper.getAbsolutePathFromId(id))) match {
        case Success(userNode: Node) => callback(userNode, session)
        case Failure(_) => throw new NotFoundException("Configuration item [%s] not found", id)
      }
    }
  }

  /**
   * Used by subclasses for pattern, paging and ordering queries over global roles.
   */
  def getRoles(rolePattern: String, paging: Paging, order: Ordering): util.List[Role]

  /**
   * The global role list used here to turn member-role ids into names when reading, and names into
   * ids when writing.
   */
  def getRoles: util.List[Role]
}

object JcrLocalRoleService {
  /**
   * Local role node attribute name storing the role name.
   */
  val NAME_PROPERTY = "name"
  /**
   * Local role node attribute name storing the global roles.
   */
  val ROLES_PROPERTY = "roles"
  /**
   * Local role node attribute name storing the principals.
   */
  val PRINCIPALS_PROPERTY = "principals"

  /**
   * Generated role ids and the search pattern share this prefix. Child nodes without it are not
   * treated as local roles.
   */
  val LOCAL_ROLE_NODE_PREFIX = "Team$"
  /**
   * Pattern matching the names of local role nodes.
   */
  val LOCAL_ROLE_NODE_SEARCH_PATTERN = LOCAL_ROLE_NODE_PREFIX + "*"
}
