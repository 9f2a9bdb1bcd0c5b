/*
 * Turns parsed as-code definitions into stored configuration items. interpret first resolves CI
 * references across the whole batch against a repository adapter built on the work directory. It
 * then creates each definition's CIs through the repository service, in kind order: Configuration,
 * Infrastructure, Environments, Applications, then any other kind.
 */
package com.torrotro.deployit.ascode.service

import java.io.File

import com.torrotro.ascode.yaml.model.Definition
import com.torrotro.deployit.ascode.yaml.model.CiSpec
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.RepositoryAdapterFactory
import com.torrotro.deployit.engine.api.RepositoryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import scala.collection.convert.ImplicitConversions._

@Service
class AsCodeInterpretationService @Autowired()(repositoryService: RepositoryService,
                                               factory: RepositoryAdapterFactory
                                                    ) {

  /**
   * Reuses the holder's current work directory, or initializes one first so the repository below
   * gets a path.
   */
  private val workDir = Option(WorkdirHolder.get) match {
    case Some(currentDir) => currentDir
    case None             => {
      WorkdirHolder.initWorkdir()
      WorkdirHolder.get
    }
  }

  private val repository = factory.create(new File(workDir.getPath))

  // definitions of a higher priority are interpreted first
  private val priorities = Map(
    "Configuration" -> 4,
    "Infrastructure" -> 3,
    "Environments" -> 2,
    "Applications" -> 1
  )

  private def definitionPriority(definition: Definition): Int = {
    // Kinds outside the map score 0, so they sort after Applications.
    priorities.getOrElse(definition.kind, 0)
  }

  /**
   * Strictly greater gives descending priority; e.g. Infrastructure (3) against Applications (1)
   * returns true, placing Infrastructure first.
   */
  private def prioritySort(left: Definition, right: Definition): Boolean = {
    definitionPriority(left) > definitionPriority(right)
  }

  private def interpretDefinition(definition: Definition): java.util.List[ConfigurationItem] = definition.spec match {
    case CiSpec(cis, _) => repositoryService.create(cis)
  }

  def interpret(definitions: List[Definition]): Unit = {
    // References are resolved for all definitions before any CI is created.
    CiReferenceResolver.resolve(definitions, repository)
    definitions.sortWith(prioritySort).foreach(interpretDefinition)
  }
}
