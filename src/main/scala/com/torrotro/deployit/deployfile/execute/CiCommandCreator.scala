/*
 * Turns a parsed deploy spec into an ordered command list: CIs from each definition's
 * infrastructure and environment directories, then application CIs, then one deployment per
 * application. For a directory that is not yet in the repository, it creates the missing
 * directories and every listed CI. For an existing directory, it walks the stored subtree and
 * emits creates, type swaps, updates and deletes against the spec. The repository is the only
 * shared state and is queried at every step, so results depend on what it holds when create runs.
 */
package com.torrotro.deployit.deployfile.execute

import java.util

import com.torrotro.deployit.deployfile.DeployfileUtils.{extractPathOfParentDirectory, otherAppCis}
import com.torrotro.deployit.deployfile._
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, DeployedApplication, Environment}
import com.torrotro.deployit.plugin.api.udm.base.{BaseConfigurationItem, BaseDeployed}
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.repository.{ItemAlreadyExistsException, PathHelper, RepositoryService, SearchParameters}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.convert.ImplicitConversions._
import scala.collection.Iterable
import scala.util.Try

@Component
class CiCommandCreator(@Autowired repository: RepositoryService) {

  def create(spec: XldSpec): List[DeployfileCommand] = {
    // Definition commands come first, so environments declared in the file are created before the
    // deployments that target them; distinct drops equal duplicate commands.
    val ciCommands = spec.getDefinitions.flatMap(commandsForDefinition).toList.distinct
    val applicationCommands = spec.getApplications.flatMap(commandsForApplication).toList.distinct
    // Each application yields exactly one DeploymentCommand, and the full definition list is
    // passed so the target environment can come from any definition.
    val deploymentCommands = spec.getApplications.map(commandsForDeployment(spec.getDefinitions.toList)).toList.distinct
    ciCommands ::: applicationCommands ::: deploymentCommands
  }

  private def commandsForDefinition(dir: DefinitionSpec): List[DeployfileCommand] = {
    val infrastructures = dir.getInfrastructures
    // A null infrastructure directory spec yields no commands instead of failing.
    val ciCommands = Option(dir.getForDirectories.getForInfrastructure).map(forDirectory(infrastructures)).getOrElse(Nil)

    val dictionaries = dir.getDictionaries
    val environments = dir.getEnvironments
    // Dictionaries and environments are passed as two groups and flattened into one CI list for
    // the environment directory; infrastructure commands stay ahead of them.
    ciCommands ::: Option(dir.getForDirectories.getForEnvironments).map(forDirectory(dictionaries, environments)).getOrElse(Nil)
  }

  private def commandsForApplication(app: ApplicationSpec): List[DeployfileCommand] = {
    def applicationDirToCreate(dir: DirectorySpec) = if (!repository.exists(dir.getId)) Option(directory(dir.getId)) else None

    // True when the parent path extracted from the CI id does not contain the given directory id,
    // which marks a conflicting location.
    val checkIfParentIsDifferent = (id: String, parent: String) => !extractPathOfParentDirectory(id).contains(parent)

    // An application already in the repository is never recreated: a conflicting directory spec
    // throws, otherwise only its other CIs are emitted.
    if (repository.exists(app.getCi.getId)) {
      Option(app.getDirectory).find(dir => checkIfParentIsDifferent(app.getCi.getId, dir.getId)) match {
        case Some(directorySpec) => throw new ItemAlreadyExistsException(s"Can not create ${app.getCi.getName} under ${directorySpec.getId}, since it's already exist as ${app.getCi.getId}")
        case None => otherAppCis(app).map(CreateCiCommand)
      }
    } else {
      // The directory is created only if absent, and it precedes the application CI, which
      // precedes the other application CIs.
      val directoriesToCreate = Option(app.getDirectory).flatMap(applicationDirToCreate).toList
      (directoriesToCreate ::: (app.getCi :: otherAppCis(app))).map(CreateCiCommand)
    }
  }

  private def commandsForDeployment(definitions: List[DefinitionSpec])(app: ApplicationSpec): DeployfileCommand = {
    val environmentsInDeployFile = definitions.flatMap(d => d.getEnvironments)
    val targetEnv = findTargetEnvironment(app, environmentsInDeployFile)
    validateEnvironment(environmentsInDeployFile, targetEnv)

    DeploymentCommand(app.getCi.getId, app.getVersion.getId, targetEnv)
  }

  /**
   * An explicit target environment wins; otherwise the first environment in the file with a
   * non-empty id is used; with neither, this throws.
   */
  private def findTargetEnvironment(app: ApplicationSpec, environmentsInDeployFile: List[Environment]) = {
    val findFirstEnvironment = environmentsInDeployFile.collectFirst {
      case em if em.getId.nonEmpty => em.getId
    }
    Option(app.getTargetEnvironment) orElse findFirstEnvironment getOrElse {
      throw new IllegalArgumentException(s"No target environment specified or default available for the deployment of ${app.getVersion}")
    }
  }

  private def validateEnvironment(environmentsInDeployFile: List[Environment], envForDeployment: String): Unit = {
    // The target passes if it is declared in the file or already stored in the repository.
    if (environmentsInDeployFile.forall(_.getId != envForDeployment) && !repository.exists(envForDeployment)) {
      throw new IllegalArgumentException("Target environment does not exist either in deploy file or in repository")
    }
  }

  private def forDirectory(cis: Iterable[ConfigurationItem]*)(directorySpec: DirectorySpec): List[DeployfileCommand] = {
    // Only NotFoundException is turned into create commands; any other failure, including a read
    // result that is not a Directory, is rethrown by t.get.
    val t: Try[List[DeployfileCommand]] = Try(repository.read(directorySpec.getId).asInstanceOf[Directory])
      .map(diffCIs(cis.flatten, directorySpec))
      .recover {
        case _: NotFoundException =>
          // Missing ancestor directories come first, root-most first, then the listed CIs, then an
          // optional permission command.
          val ciCommands: List[CreateCiCommand] = (directories(directorySpec.getId) ::: cis.flatten.toList).map(CreateCiCommand)
          ciCommands ::: permissions(directorySpec)
      }
    t.get
  }

  private def diffCIs(cis: Iterable[ConfigurationItem], directorySpec: DirectorySpec)(dir: Directory): List[DeployfileCommand] = {

    // Collects the whole existing subtree depth-first, each parent added before its descendants.
    val children: util.ArrayList[ConfigurationItem] = new util.ArrayList[ConfigurationItem]()

    def getChildren(ciId: String): Unit = {
      val parameters = new SearchParameters
      parameters.setParent(ciId)
      val items: util.List[ConfigurationItem] = repository.listEntities(parameters)
      items.toList.foreach { ci =>
        if (canCiBeModified(ciId, ci, dir)) {
          children.add(ci)
          getChildren(ci.getId)
        }
      }
    }

    getChildren(dir.getId)
    // The directory itself is deleted only when the spec lists no CIs and nothing under it is a
    // directory.
    val isEmptyAndHasNoSubDirectories = cis.isEmpty && !children.exists(_.isInstanceOf[Directory])

    (createsAndUpdates(cis, children) ++ deletes(cis, children)).toList ::: diffDirectory(directorySpec, dir, isEmptyAndHasNoSubDirectories)
  }

  private def canCiBeModified(ciId: String, ci: ConfigurationItem, dir: Directory): Boolean = {
    // A deployed item anywhere in the subtree aborts the whole diff; every other item is accepted.
    if (ci.isInstanceOf[DeployedApplication] || ci.isInstanceOf[BaseDeployed[_, _]]) {
      throw new IllegalStateException(s"Can not modify ${dir.getId} since it contains deployed(application) ${ci.getId}")
    }
    true
  }

  private def createsAndUpdates(cis: Iterable[ConfigurationItem], children: util.List[ConfigurationItem]) = {
    // If two children share an id, toMap keeps the last one.
    val childrenById: Map[String, ConfigurationItem] = children.map(ci => ci.getId -> ci).toMap
    cis flatMap { newCi =>
      childrenById.get(newCi.getId) match {
        case None => List(CreateCiCommand(newCi))
        // Types are compared by reference, not by equals.
        case Some(oldCi) if differentType(oldCi, newCi) => changeType(newCi, oldCi)
        // Only visible, non-internal properties of the new type decide equality, so changes
        // elsewhere produce no update.
        case Some(oldCi) if areEqual(oldCi, newCi) => Nil
        case Some(oldCi) => List(UpdateCiCommand(copyToken(oldCi, newCi)))
      }
    }
  }

  private def differentType(oldCi: ConfigurationItem, newCi: ConfigurationItem): Boolean = {
    oldCi.getType ne newCi.getType
  }

  private def areEqual(oldCi: ConfigurationItem, newCi: ConfigurationItem): Boolean = {
    newCi.getType.getDescriptor.getPropertyDescriptors
      .filterNot(pd => pd.isHidden || pd.getCategory == "internal")
      .forall(pd => pd.areEqual(oldCi, newCi))
  }

  // Replaces a CI of another type via temporary ids: create the new one, move the old one aside, then rename the new one into place
  private def changeType(newCi: ConfigurationItem, oldCi: ConfigurationItem) = {
    val id = newCi.getId
    val name = newCi.getName

    val tempNewCiId = id + "-toCreate"
    val tempOldCiName = name + "-toRemove"
    val tempOldCiId = id + "-toRemove"

    // Ids are changed in place on both objects. For example, id "x/host" named "host" creates
    // "x/host-toCreate", renames the old CI at "x/host" to "host-toRemove", then renames the new
    // one back to "host".
    newCi.setId(tempNewCiId)
    oldCi.setId(tempOldCiId)

    List(
      CreateCiCommand(newCi),
      RenameCiCommand(id, tempOldCiName, oldCi),
      RenameCiCommand(tempNewCiId, name, newCi)
    )
  }

  private def deletes(cis: Iterable[ConfigurationItem], children: util.List[ConfigurationItem]) = {
    // Mutates the shared children list; this runs after createsAndUpdates has built its map, and
    // removal depends on ConfigurationItem equality.
    children.removeAll(cis)
    children.filterNot(_.isInstanceOf[Directory]).map(DeleteCiCommand(_))
  }

  def copyToken(child: ConfigurationItem, ci: ConfigurationItem): ConfigurationItem = {
    if (child.isInstanceOf[BaseConfigurationItem] && ci.isInstanceOf[BaseConfigurationItem]) {
      // The stored item's token is carried onto the incoming item before it is sent as an update.
      ci.asInstanceOf[BaseConfigurationItem].set$token(child.asInstanceOf[BaseConfigurationItem].get$token())
    }
    ci
  }

  private def diffDirectory(directorySpec: DirectorySpec, dir: Directory, isEmpty: Boolean) = {
    if (isEmpty)
      DeleteCiCommand(dir) :: Nil
    else
      permissions(directorySpec)
  }

  private def directories(id: String): List[Directory] = {
    // Recurses up until an existing ancestor: for "Env/a/b" with only "Env" present, this gives
    // directories "Env/a" then "Env/a/b".
    if (!repository.exists(id)) directories(PathHelper.getParentId(id)) :+ directory(id) else Nil
  }

  private def directory(id: String) = {
    val dir: Directory = new Directory
    dir.setId(id)
    dir
  }

  /**
   * Null permissions in the spec produce no command.
   */
  private def permissions(directorySpec: DirectorySpec): List[PermissionCommand] =
    Option(directorySpec.getPermissions)
      .map(permissions => List(PermissionCommand(directorySpec.getId, permissions)))
      .getOrElse(Nil)
}
