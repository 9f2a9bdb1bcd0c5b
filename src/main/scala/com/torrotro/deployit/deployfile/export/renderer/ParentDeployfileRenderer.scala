/*
 * Gives renderers a child lookup that asks the repository for entities whose parent is the given
 * item's id.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}

import scala.collection.convert.ImplicitConversions._

trait ParentDeployfileRenderer {
  /**
   * Implementers supply this, usually as an injected constructor val.
   */
  def repositoryService: RepositoryService

  private[renderer] def withChildren(ci: ConfigurationItem): Traversable[ConfigurationItem] = {
    repositoryService.listEntities[ConfigurationItem](new SearchParameters().setParent(ci.getId))
  }
}
