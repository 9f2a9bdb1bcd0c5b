/*
 * Fills every Ref in a spec's scopes with the configuration item it names, which is looked up
 * first in those scopes and then in the repository.
 */
package com.torrotro.deployit.dsl.execute

import com.torrotro.deployit.dsl.XldSpec
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.RepositoryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._
import scala.language.postfixOps

@Component
class DslReferenceResolver @Autowired()(repositoryService: RepositoryService) {
  def resolveAll(spec: XldSpec): Unit = {

    def ci(ref: _root_.com.torrotro.deployit.dsl.Ref): ConfigurationItem = {
      // The view is lazy, so the scopes are searched in order only until one holds the id, and the
      // repository is read only if none does.
      val onScopeDirectories = spec.getScopes.asScala.view map (dir => Option(dir.findCi(ref.getId))) flatten

      onScopeDirectories.headOption.getOrElse(repositoryService.read[ConfigurationItem](ref.getId))
    }

    spec.getScopes.asScala.flatMap(_.getRefs.asScala).foreach { ref => ref.setValueToAllProperties(ci(ref))}
  }
}
