package com.torrotro.deployit.deployfile.execute

import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.deployfile.XldSpec
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.convert.ImplicitConversions._

@Component
class DeployfileReferenceResolver @Autowired() (repositoryService: RepositoryService) {

  def resolveAll(spec: XldSpec) {
    spec.getScopes.flatMap(_.getRefs).foreach { ref =>
      // A CI defined in one of the spec's scopes wins over the one stored in the repository
      def ci: ConfigurationItem =
        // The view stops at the first scope in order that holds the id; the repository is read
        // only when no scope has it.
        spec.getScopes.view.map(dir => Option(dir.findCi(ref.getId))).flatten.headOption getOrElse repositoryService.read(ref.getId)
      ref.setValueToAllProperties(ci)
    }
  }
}
