/*
 * Turns deployfile text into repository commands and runs them, and also builds a deployfile from
 * repository folders. In doApply, the executor parses the text into XldSpecs, and permissions for
 * their applications and directories are checked. The resolvers then place artifacts in a
 * temporary directory, commands are created, the CIs they carry are validated, and the command
 * executor runs them. The temporary directory is removed afterwards. In doGenerate, the CIs for
 * the given folders are read, GENERATE_DEPLOY_FILE is checked for each folder, and each CI must be
 * a Directory before it is passed to the generator.
 */
package com.torrotro.deployit.deployfile

import java.io.{File, IOException}
import java.util

import com.google.common.io.Files
import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource
import com.torrotro.deployit.deployfile.execute._
import com.torrotro.deployit.deployfile.export.DeployfileGenerator
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.repository.{PathHelper, RepositoryService}
import com.torrotro.deployit.security.permission.DeployitPermissions.GENERATE_DEPLOY_FILE
import com.torrotro.deployit.security.permission.PlatformPermissions.{EDIT_REPO, EDIT_SECURITY}
import com.torrotro.deployit.service.validation.Validator
import com.torrotro.deployit.util.GuavaFiles._
import org.jboss.resteasy.plugins.providers.multipart.InputPart
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._

@Component
class DeployfileProcessor(@Autowired repositoryService: RepositoryService,
                          @Autowired deployfileGenerator: DeployfileGenerator,
                          @Autowired deployfileExecutor: DeployfileExecutor,
                          @Autowired deployfileResolver: DeployfileResolver,
                          @Autowired commandCreator: CiCommandCreator,
                          @Autowired commandExecutor: CommandExecutor,
                          @Autowired validator: Validator) extends AbstractSecuredResource {
  private val logger = LoggerFactory.getLogger(classOf[DeployfileProcessor])

  /**
   * When no directory is passed, each call gets a fresh temporary directory to hold resolved
   * artifacts.
   */
  def doApply(deployFile: String, artifacts: Seq[InputPart], resourceDirectory: File = Files.createTempDir()): List[String] = {

    try {
      val xldSpecs = deployfileExecutor.execute(deployFile)

      // Permission checks come before any artifact is resolved into the resource directory and
      // before any command is created or executed.
      validateXldSpec(xldSpecs)

      val commands = createCommands(artifacts, xldSpecs, resourceDirectory)
      validateCommands(commands)
      commandExecutor.execute(commands)
    } finally  {
      // Cleanup runs in the finally block, so the temporary directory is deleted whether the
      // commands succeed or fail.
      resourceCleanUp(resourceDirectory)
    }
  }

  def doGenerate(folders: util.List[String]): String = {
    val configurationItems = repositoryService.read[ConfigurationItem](folders, 0, false)

    folders.asScala foreach (folder => checkPermission(GENERATE_DEPLOY_FILE, folder))

    // Every CI that was read must be a Directory, because the generator takes a list of
    // directories.
    val directories = configurationItems.asScala map (ci => castAndCheck(ci, classOf[Directory])) toList

    deployfileGenerator.generate(directories)
  }

  private def validateXldSpec(xldSpecs: List[XldSpec]): Unit = {
    forAllApplications(xldSpecs) {
      checkPermissionForApplication
    }

    forAllDirectories(xldSpecs) { dirs =>
      checkPermissionForDirectories(dirs)
      checkSecurityPermissionForUser(dirs)
    }
  }

  private def validateCommands(commands: List[DeployfileCommand]): Unit = {
    // Only CIs carried by non-delete CiCommands are validated. For example, [CiCommand(ci1),
    // DeleteCiCommand, another command] gives [ci1].
    validator.validateCis(new util.ArrayList(commands.flatMap {
      case _: DeleteCiCommand => None
      case command: CiCommand => Some(command.ci)
      case _ => None
    }.asJava))
  }

  private def createCommands(artifacts: Seq[InputPart], xldSpecs: List[XldSpec], resourceDirectory: File): List[DeployfileCommand] = {
    // For each spec, both resolve calls run for their side effects before commandCreator.create,
    // and the commands from all specs are concatenated in spec order.
    xldSpecs flatMap { spec =>
      deployfileResolver.resolveApplications(spec, artifacts, resourceDirectory)
      deployfileResolver.resolveDefinitions(spec, artifacts, resourceDirectory)
      commandCreator.create(spec)
    }
  }

  private def resourceCleanUp(resourceDirectory: File) {
    try {
      if (resourceDirectory.isDirectory) {
        deleteRecursively(resourceDirectory)
      }
    } catch {
      // An IOException is logged and not rethrown, so a failed cleanup does not replace the result
      // or exception of doApply.
      case ioe: IOException => logger.error("Could not clean up temporary directory {}", resourceDirectory)
    }
  }

  private def forAllDirectories(xldSpecs: List[XldSpec])(condition: List[DirectorySpec] => Unit) {
    // The condition runs once per definition. It receives that definition's environment and
    // infrastructure directory specs, with null ones left out.
    xldSpecs flatMap (_.getDefinitions.asScala) map (_.getForDirectories) foreach { dirs =>
      val specs = {
        Option(dirs.getForEnvironments).toList ::: Option(dirs.getForInfrastructure).toList
      }
      condition(specs)
    }
  }

  private def forAllApplications(xldSpecs: List[XldSpec])(condition: ApplicationSpec => Unit) {
    xldSpecs flatMap (_.getApplications.asScala) foreach condition
  }

  private def checkPermissionForApplication(app: ApplicationSpec) {
    val configurationItemDatas = deployfileResolver.lookInRepository(app.getCi)
    // If the CI is not found in the repository, the spec's own id is used. Otherwise, the id of
    // the first match is used, and EDIT_REPO is checked on its parent.
    val idToCheck = if (configurationItemDatas.isEmpty) app.getCi.asInstanceOf[BaseConfigurationItem].getId else configurationItemDatas.get(0).getId
    checkPermission(EDIT_REPO, PathHelper.getParentId(idToCheck))
  }

  def checkPermissionForDirectories(dirs: List[DirectorySpec]) = dirs foreach checkPermissionForDirectory

  def checkPermissionForDirectory(dir: DirectorySpec) {
    if (dir.getId != null) {
      // A directory that already exists needs EDIT_REPO on itself, while a new one needs it on its
      // parent. Specs without an id are skipped.
      val idToCheck = if (repositoryService.exists(dir.getId)) dir.getId else PathHelper.getParentId(dir.getId)
      checkPermission(EDIT_REPO, idToCheck)
    }
  }

  def checkSecurityPermissionForUser(dirs: List[DirectorySpec]) {
    // EDIT_SECURITY is checked once if any directory spec in the list sets permissions.
    if (dirs.exists(_.getPermissions != null)) checkPermission(EDIT_SECURITY)
  }

  private def castAndCheck[T <: ConfigurationItem](ci: ConfigurationItem, clazz: Class[T]): T = {
    // The argument check fails for a CI whose class is not assignable to clazz, with a message
    // naming the CI and the class's simple name.
    Checks.checkArgument(clazz.isAssignableFrom(ci.getClass), "%s is not a %s", ci, clazz.getSimpleName)
    clazz.cast(ci)
  }

}
