/*
 * Exports repository folders as DSL text and applies DSL text back to the repository. Export
 * checks the generate permission on each folder, reads the folders and requires each to be a
 * Directory before passing them to the generator. Apply parses the DSL into specs and checks
 * permissions on every scope's environment and infrastructure directories. Only then does it
 * resolve references, build commands, validate their CIs and run them.
 */
package com.torrotro.deployit.dsl.api

import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.core.api.DslApiProxy
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.security.permission.DeployitPermissions.GENERATE_DSL
import com.torrotro.deployit.dsl.{DirectorySpec, XldSpec}
import com.torrotro.deployit.dsl.execute._
import com.torrotro.deployit.dsl.export.DSLGenerator
import com.torrotro.deployit.service.validation.Validator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

import com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_SECURITY

import scala.collection.JavaConverters._
import com.torrotro.deployit.repository.JcrPathHelper.getParentId
import com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_REPO

@Controller
class DslApi @Autowired() (repositoryService: RepositoryService,
  dslGenerator: DSLGenerator,
  dslExecutor: DslExecutor,
  dslReferenceResolver: DslReferenceResolver,
  commandCreator: CommandCreator,
  commandExecutor: CommandExecutor,
  validator: Validator) extends AbstractSecuredResource with DslApiProxy {

  def generateDsl(folders: java.util.List[String]): String = {
    // Every folder is checked before anything is read, so one denied folder stops the whole
    // export.
    folders.asScala.foreach(checkPermission(GENERATE_DSL, _))

    // Any folder that is not a Directory fails castAndCheck with an argument error rather than
    // being skipped.
    val directories = repositoryService.read[ConfigurationItem](folders, 0, false).asScala.toList.
      map(castAndCheck(_, classOf[Directory]))

    dslGenerator.generate(directories)
  }

  def applyDsl(dsl: String): Unit = {
    val xldSpecs: List[XldSpec] = dslExecutor.execute(dsl)

    // Both permission passes run before any reference is resolved or command built, so a denied
    // directory leaves the repository untouched.
    checkConditionOnXldSpecs(checkPermissionForDirectories _ , xldSpecs)
    checkConditionOnXldSpecs(checkSecurityPermissionForUser _ , xldSpecs)

    // References are resolved on the spec in place before commandCreator turns it into commands.
    val commands = xldSpecs.flatMap { xldSpec =>
      dslReferenceResolver.resolveAll(xldSpec)
      commandCreator.create(xldSpec)
    }

    // Only CIs of non-delete commands are validated
    validator.validateCis(
      new java.util.ArrayList(commands.flatMap {
        case da: DeleteCiCommand => None
        case tc: CiCommand => Some(tc.ci)
        case _ => None
      }.asJava)
    )

    commandExecutor.execute(commands)
  }

  /**
   * Applies the condition once per scope, to that scope's environment and infrastructure specs; a
   * missing one is dropped, so the list may hold zero, one or two specs.
   */
  def checkConditionOnXldSpecs(condition: List[DirectorySpec] => Unit, xldSpecs: List[XldSpec]) =
    xldSpecs.flatMap(_.getScopes.asScala).
      map(_.getForDirectories).
      foreach { dirs =>
        val specs =
          Option(dirs.getForEnvironments).toList ::: Option(dirs.getForInfrastructure).toList

        condition(specs)
      }

  def checkPermissionForDirectories(dirs: List[DirectorySpec]): Unit =
    dirs.foreach(checkPermissionForDirectory)

  def checkPermissionForDirectory(dir: DirectorySpec): Unit =
    // Specs without an id are not checked; otherwise EDIT_REPO is required on the parent path, not
    // the directory itself.
    if (dir.getId != null) checkPermission(EDIT_REPO, getParentId(dir.getId))

  def checkSecurityPermissionForUser(dirs: List[DirectorySpec]): Unit =
    // One spec carrying permissions is enough to require EDIT_SECURITY for the whole scope.
    if (dirs.exists(_.getPermissions != null)) checkPermission(EDIT_SECURITY)

  private def castAndCheck[T <: ConfigurationItem](ci: ConfigurationItem, clazz: Class[T]): T = {
    // The runtime class must be the target class or a subclass of it.
    Checks.checkArgument(clazz.isAssignableFrom(ci.getClass), "%s is not a %s", ci, clazz.getSimpleName)
    clazz.cast(ci)
  }
}
