/*
 * Renders a Directory CI as DSL. The id's root folder picks the key of the permissions block. The
 * role permissions stored for that id are read through the PermissionEditor. The rendered
 * non-directory children are wrapped in the printer's directory structure. Environment and
 * infrastructure roots are rendered, while application and configuration roots throw a
 * DeployitException.
 */
package com.torrotro.deployit.dsl.export.renderer

import com.torrotro.deployit.dsl.export.StandardDslRenderer
import com.torrotro.deployit.dsl.export.printer.StandardPrinter
import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.security.PermissionEditor
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.security.permission.Permission
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

@Component
class DirectoryDslRenderer @Autowired()(override val repositoryService: RepositoryService,
                                        permissionEditor: PermissionEditor,
                                        val defaultRenderer: StandardDslRenderer)
  extends BaseTypedCiDslRenderer[Directory] with ParentDslRenderer {

  override def renderTyped(ci: Directory): String = {
    // Each pattern must match the whole id, so "Environments/Dev" selects forEnvironments. A bare
    // "Environments", or an id under any other root, matches no case and ends in a MatchError.
    def forDirectories: Map[String, DirectoryPermissions] = {
      ci.getId match {
        case ENVIRONMENT() => Map("forEnvironments" -> directoryPermissions(ci.getId))
        case INFRASTRUCTURE() => Map("forInfrastructure" -> directoryPermissions(ci.getId))
        case APPLICATIONS() => throw new DeployitException("Generating DSL from the Applications node is not supported yet")
        case CONFIGURATION() => throw new DeployitException("Generating DSL from the Configuration node is not supported yet")
      }
    }

    StandardPrinter.printDirectoryStructure(forDirectories) {
      renderChildren(ci)
    }
  }

  private def directoryPermissions(id: String): DirectoryPermissions = {
    // Replaces role objects with their names and permission objects with their permission names.
    def mapPermissionsToRole(permissions: Map[Role, Set[Permission]]): Map[String, Set[String]] = {
      permissions.map { case (k, v) => k.getName -> v.map(_.getPermissionName) }
    }
    // The Java map and each of its sets are turned into immutable Scala collections before the
    // names are taken.
    new DirectoryPermissions(id, {
      mapPermissionsToRole(
        permissionEditor.readPermissions(id).asScala.toMap.map { case (k, v) => k -> v.asScala.toSet }
      )
    })
  }

  /**
   * Only direct children are listed. Each one that is not a directory goes through the default
   * renderer, and the outputs are joined with newlines.
   */
  private def renderChildren(dir: Directory): String = {
    withChildren(dir)
      .filterNot(_.isInstanceOf[Directory]) // nested directories are not rendered
      .map(defaultRenderer.render)
      .mkString("\n")
  }

  val ENVIRONMENT = """^Environments\/.*""".r
  val INFRASTRUCTURE = """^Infrastructure\/.*""".r
  val APPLICATIONS = """^Applications\/.*""".r
  val CONFIGURATION = """^Configuration\/.*""".r
}

/**
 * Carries a directory id and its role-name to permission-names map to the printer.
 */
class DirectoryPermissions(val id: String, val permissions: Map[String, Set[String]])
