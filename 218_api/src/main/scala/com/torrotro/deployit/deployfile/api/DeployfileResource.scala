/*
 * Turns repository folders into deployfile text (generate) and applies a deployfile to the
 * repository (apply). generate checks GENERATE_DEPLOY_FILE on each folder, reads the folders and
 * requires each to be a Directory before passing them to the generator. apply parses the text into
 * XldSpecs and runs the edit-repository and security checks over every spec. Only then does it
 * resolve references and build commands spec by spec. Finally it validates the CIs those commands
 * carry and hands them to the command executor.
 */
package com.torrotro.deployit.deployfile.api

import com.torrotro.deployit.checks.Checks.checkArgument
import com.torrotro.deployit.core.api.DeployfileService
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource
import com.torrotro.deployit.deployfile.execute._
import com.torrotro.deployit.deployfile.export.DeployfileGenerator
import com.torrotro.deployit.deployfile.{DirectorySpec, XldSpec, execute}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.JcrPathHelper._
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.security.permission.DeployitPermissions._
import com.torrotro.deployit.security.permission.PlatformPermissions._
import com.torrotro.deployit.service.validation.Validator
import java.util
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

import scala.collection.JavaConverters._

@Controller
class DeployfileResource @Autowired()(private[this] val repositoryService: RepositoryService,
                                      private[this] val deployfileGenerator: DeployfileGenerator,
                                      private[this] val deployfileExecutor: DeployfileExecutor,
                                      private[this] val deployfileReferenceResolver: DeployfileReferenceResolver,
                                      private[this] val commandCreator: CiCommandCreator,
                                      private[this] val commandExecutor: CommandExecutor,
                                      private[this] val validator: Validator) extends AbstractSecuredResource with DeployfileService{

  override def generate(folders: util.List[String]): String = {
    folders.asScala.foreach(folder => checkPermission(GENERATE_DEPLOY_FILE, folder))
    // A single item that is not a Directory fails the whole call through castAndCheck.
    val directories = repositoryService.read(folders, 0, false).asScala.map(ci => castAndCheck(ci, classOf[Directory])).toList
    deployfileGenerator.generate(directories)
  }

  override def apply(deployfile: String) {
    val xldSpecs = deployfileExecutor.execute(deployfile)
    // Both permission passes cover every spec before any reference is resolved or any command is
    // created or executed.
    checkConditionOnXldSpecs(checkPermissionForDirectories, xldSpecs)
    checkConditionOnXldSpecs(checkSecurityPermissionForUser, xldSpecs)
    val commands = xldSpecs.flatMap(spec => {
      // resolveAll is called only for its effect on the spec, and its result is discarded; it must
      // run before create.
      deployfileReferenceResolver.resolveAll(spec)
      commandCreator.create(spec)
    })
    // DeleteCiCommand is matched before the general CiCommand case, so its ci is left out of
    // validation; any other command type adds nothing.
    validator.validateCis(new util.ArrayList(commands.flatMap {
      case _: execute.DeleteCiCommand => None
      case c: execute.CiCommand => Some(c.ci)
      case _ => None
    }.asJava))
    commandExecutor.execute(commands)
  }

  /**
   * Each scope's forDirectories yields its environment and infrastructure specs, with nulls
   * dropped, and condition runs once per scope, even with an empty list.
   */
  def checkConditionOnXldSpecs(condition: List[DirectorySpec] => Unit, xldSpecs: List[XldSpec]): Unit =
    xldSpecs.flatMap(spec => spec.getScopes.asScala)
      .map(scope => scope.getForDirectories)
      .foreach((dirs) => {
        val specs = Option(dirs.getForEnvironments).toList ::: Option(dirs.getForInfrastructure).toList
        condition(specs)
      })

  def checkPermissionForDirectories(dirs: List[DirectorySpec]) {
    dirs.foreach(checkPermissionForDirectory)
  }

  def checkPermissionForDirectory(dir: DirectorySpec) {
    // A null id is skipped; for example, a missing "a/b/c" is checked for EDIT_REPO on
    // getParentId("a/b/c").
    if (dir.getId != null) {
      // A directory that does not exist yet is checked against its parent
      val idToCheck = if (repositoryService.exists(dir.getId)) dir.getId else getParentId(dir.getId)
      checkPermission(EDIT_REPO, idToCheck)
    }
  }

  def checkSecurityPermissionForUser(dirs: List[DirectorySpec]) {
    // EDIT_SECURITY is checked once if any spec has non-null permissions.
    if (dirs.flatMap(dir => Option(dir.getPermissions)).nonEmpty) {
      checkPermission(EDIT_SECURITY)
    }
  }

  private def castAndCheck[T <: ConfigurationItem](ci: ConfigurationItem, clazz: Class[T]): T = {
    // On a mismatch the message names the CI and the class's simple name.
    checkArgument(clazz.isAssignableFrom(ci.getClass), "%s is not a %s", ci, clazz.getSimpleName)
    clazz.cast(ci)
  }

}
