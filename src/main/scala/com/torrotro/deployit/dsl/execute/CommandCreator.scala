/*
 * Turns a declarative spec of scopes into a deduplicated list of repository commands by comparing
 * each requested directory and its configuration items with what the repository already holds. For
 * each scope, infrastructure items go under the infrastructure directory, and dictionaries plus
 * environments go under the environments directory. A missing directory is created with its
 * missing ancestors and all its items. An existing one has its children diffed into create,
 * update, type-change and delete commands. Permission commands follow whenever the directory spec
 * carries permissions.
 */
package com.torrotro.deployit.dsl.execute

import com.torrotro.deployit.dsl.{DirectorySpec, ScopeSpec, XldSpec}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.repository.{JcrPathHelper, RepositoryService, SearchParameters}
import com.torrotro.deployit.repository.core.Directory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._
import scala.util.Try

@Component
class CommandCreator @Autowired()(repository: RepositoryService) {

  /**
   * distinct drops commands that compare equal across scopes, so overlapping scopes do not repeat
   * work.
   */
  def create(spec: XldSpec): List[DslCommand] = spec.getScopes.asScala.map(forScopeSpecs).flatten.toList.distinct

  private def forScopeSpecs(dir: ScopeSpec): List[DslCommand] =
    dir.getInfrastructures.asScala.pipe { infrastructures =>
      // A null directory spec for a section contributes no commands, even if items are listed for
      // it.
      Option(dir.getForDirectories.getForInfrastructure).map(forDirectory(infrastructures)).getOrElse(Nil)
    } ::: dir.getDictionaries.asScala.pipe { dictionaries =>
      dir.getEnvironments.asScala.pipe { environments =>
        Option(dir.getForDirectories.getForEnvironments).map(forDirectory(dictionaries, environments)).getOrElse(Nil)
      }
    }

  private def forDirectory(cis: Iterable[ConfigurationItem]*)(directorySpec: DirectorySpec): List[DslCommand] =
    // Only NotFoundException is recovered; any other failure, including a failed cast when the id
    // is not a Directory, is rethrown by get.
    Try(repository.read(directorySpec.getId).asInstanceOf[Directory])
      .map(diffCIs(cis.flatten, directorySpec))
      .recover {
        case e: NotFoundException =>
          // Builds the ordered list for a missing directory: missing ancestors parent-first, then
          // the directory itself, then the items, then permissions.
          directories(directorySpec.getId).toList
            .pipe(_ ::: cis.flatten.toList)
            .map(CreateCiCommand)
            .pipe(_ ::: permissions(directorySpec))
      }
      .get

  private def diffCIs(cis: Iterable[ConfigurationItem], directorySpec: DirectorySpec)(dir: Directory): List[DslCommand] =
    getChildren(dir).pipe { children =>
      // The existing directory is deleted when the spec lists no items and it has no
      // subdirectories.
      val isEmpty = (cis.isEmpty && !children.asScala.exists(_.isInstanceOf[Directory]))
      (createsAndUpdates(cis, children) ++ deletes(cis, children)).toList
        .pipe(_ ::: diffDirectory(directorySpec, dir, isEmpty))
    }

  private def getChildren(dir: Directory) =
    new SearchParameters().pipe { parameters =>
      parameters.setParent(dir.getId)
      repository.listEntities[ConfigurationItem](parameters)
    }

  private def createsAndUpdates(cis: Iterable[ConfigurationItem], children: java.util.List[ConfigurationItem]): Iterable[CiCommand with Product with Serializable] =
    // Children are indexed by id; a spec item with no matching child becomes a create.
    children.asScala.map(ci => ci.getId -> ci).toMap.pipe { childrenById =>
      cis.flatMap {
        newCi =>
          childrenById.get(newCi.getId).fold {
            List[CiCommand with Product with Serializable](CreateCiCommand(newCi))
          } { oldCi =>
            if (differentType(oldCi, newCi)) changeType(newCi, oldCi)
            else if (areEqual(oldCi, newCi)) Nil
            else List(UpdateCiCommand(copyToken(oldCi, newCi)))
          }
      }
    }

  private def differentType(oldCi: ConfigurationItem, newCi: ConfigurationItem) =
    // Types are compared by reference identity, not by equals.
    oldCi.getType ne newCi.getType

  private def areEqual(oldCi: ConfigurationItem, newCi: ConfigurationItem) = {
    newCi.getType.getDescriptor.getPropertyDescriptors.asScala
      .filterNot(pd => pd.isHidden || pd.getCategory == "internal")
      .forall(_.areEqual(oldCi, newCi))
  }

  /**
   * The id is still taken, so the swap goes through temporaries: for id X named N, the new item is
   * created as X-toCreate, the old one is renamed to N-toRemove, then the new one is renamed to N.
   * Both items' ids are mutated.
   */
  private def changeType(newCi: ConfigurationItem, oldCi: ConfigurationItem) = {
    val id = newCi.getId
    val name = newCi.getName
    val tempNewCiId = s"$id-toCreate"
    val tempOldCiName = s"$name-toRemove"
    val tempOldCiId = s"$id-toRemove"
    newCi.setId(tempNewCiId)
    oldCi.setId(tempOldCiId)
    List(
      CreateCiCommand(newCi),
      RenameCiCommand(id, tempOldCiName, oldCi),
      RenameCiCommand(tempNewCiId, name, newCi)
    )
  }

  private def deletes(cis: Iterable[ConfigurationItem], children: java.util.List[ConfigurationItem]) =
    // removeAll mutates the fetched children list; leftover non-directory children not in the spec
    // become deletes.
    children.removeAll(cis.asJavaCollection).pipe { _ =>
      children.asScala
        .filterNot(_.isInstanceOf[Directory])
        .map(DeleteCiCommand(_))
    }

  /**
   * Carries the stored item's token onto the new item when both are BaseConfigurationItem, and
   * returns the new item either way.
   */
  def copyToken(child: ConfigurationItem, ci: ConfigurationItem): ConfigurationItem = {
    (child, ci) match {
      case (c: BaseConfigurationItem, b: BaseConfigurationItem) => b.set$token(c.get$token)
      case _ =>
    }
    ci
  }

  private def diffDirectory(directorySpec: DirectorySpec, dir: Directory, isEmpty: Boolean) =
    if (isEmpty) List(DeleteCiCommand(dir))
    else permissions(directorySpec)

  private def directories(id: String): List[Directory] =
    // Recursion stops at the first existing ancestor, and appending with :+ keeps parents before
    // children.
    if (repository.exists(id)) Nil
    else directories(JcrPathHelper.getParentId(id)) :+ directory(id)

  private def directory(id: String) = {
    new Directory().pipe { d =>
      d.setId(id)
      d
    }
  }

  private def permissions(directorySpec: DirectorySpec): List[PermissionCommand] = {
    Option(directorySpec.getPermissions)
      .map(permissions => List(PermissionCommand(directorySpec.getId, permissions)))
      .getOrElse(Nil)
  }

  // Applies the given function to the wrapped value.
  private implicit class RightShift[T](val x: T) {
    def pipe[U](block: T => U): U = block(x)
  }

}
