/*
 * Lets a renderer list a CI's children. The implementer supplies a RepositoryService, and
 * withChildren asks it for the entities whose parent is the given CI's id.
 */
package com.torrotro.deployit.dsl.export.renderer

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}

import scala.jdk.CollectionConverters._

trait ParentDslRenderer {
  def repositoryService: RepositoryService

  private[renderer] def withChildren(ci: ConfigurationItem): Traversable[ConfigurationItem] = repositoryService.listEntities(new SearchParameters().setParent(ci.getId)).asScala
}
