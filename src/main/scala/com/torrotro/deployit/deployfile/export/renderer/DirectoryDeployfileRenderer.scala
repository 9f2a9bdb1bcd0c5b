/*
 * Turns a Directory into Deployfile text, with the result chosen by the root segment of its id.
 * Environments and Infrastructure directories wrap their rendered children in a directory
 * structure that also carries the directory's permissions. Applications directories emit their
 * children alone, and Configuration directories raise a DeployitException. Children come from
 * withChildren, which lists repository entries by parent id. Each child is passed to the injected
 * default renderer.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.deployfile.export.StandardDeployfileRenderer
import com.torrotro.deployit.deployfile.export.printer.StandardPrinter._
import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.security.{PermissionEditor, Role}
import com.torrotro.deployit.security.permission.Permission
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.convert.ImplicitConversions._

@Component
class DirectoryDeployfileRenderer(@Autowired override val repositoryService: RepositoryService,
                                  @Autowired permissionEditor: PermissionEditor,
                                  @Autowired() defaultRenderer: StandardDeployfileRenderer)
  extends BaseTypedCiDeployfileRenderer[Directory] with ParentDeployfileRenderer {

  /**
   * Each pattern needs the root name followed by a slash. A pattern used as an extractor with no
   * groups must match the whole id, so "Environments/Dev" matches but the bare "Environments" does
   * not.
   */
  val ENVIRONMENT = "^Environments\\/.*".r
  val INFRASTRUCTURE = "^Infrastructure\\/.*".r
  val APPLICATIONS = "^Applications\\/.*".r
  val CONFIGURATION = "^Configuration\\/.*".r

  override def renderTyped(ci: Directory): String = {
    ci.getId match {
      case ENVIRONMENT() =>
        // The single map key tells the printer which kind of directory block to emit. The
        // permissions belong to this directory's own id.
        printDirectoryStructure(Map("forEnvironments" -> directoryPermissions(ci.getId)))(renderChildren(ci))
      case INFRASTRUCTURE() =>
        printDirectoryStructure(Map("forInfrastructure" -> directoryPermissions(ci.getId)))(renderChildren(ci))
      case APPLICATIONS() =>
        renderChildren(ci)
      case CONFIGURATION() =>
        throw new DeployitException("Generating Deployfile from the Configuration node is not supported yet")
    }
  }

  /**
   * Reads the Java permission map for the id, converts it to Scala sets, then rekeys it by role
   * name with permission names as values.
   */
  private def directoryPermissions(id: String) = {
    // Keys permissions by role name, ordered by role name
    def mapPermissionsToRole(permissions: Map[Role, Set[Permission]]): Map[String, Set[String]] = {
      val newPermissions = permissions.toSeq.sortBy(_._1.getName).map {
        case (k, v) =>
          // Two roles with the same name collapse into one entry, and toMap keeps the later one.
          k.getName -> v.map(_.getPermissionName)
      }
      newPermissions.toMap
    }

    new DirectoryPermissions(id,
      mapPermissionsToRole(permissionEditor.readPermissions(id).toMap
        .mapValues(_.toSet).toMap))
  }

  /**
   * Nested directories are filtered out, so only direct non-directory children are rendered,
   * joined by newlines. A directory with no such children yields an empty string.
   */
  private def renderChildren(dir: Directory): String = {
    withChildren(dir)
      .filterNot(_.isInstanceOf[Directory])
      .map(defaultRenderer.render)
      .mkString("\n")
  }
}

/**
 * Passed to printDirectoryStructure, pairing a directory id with role-name to permission-name
 * sets.
 */
class DirectoryPermissions(val id: String, val permissions: Map[String, Set[String]])
