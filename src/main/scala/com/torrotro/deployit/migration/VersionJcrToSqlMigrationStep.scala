/*
 * Copies stored component versions from JCR to SQL: inside one JCR session it reads the node
 * /$configuration/versions and stores one Version per non-JCR property.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.jcr.{JcrTemplate, JcrUtils}
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.xlplatform.upgrade.RepositoryVersionService

class VersionJcrToSqlMigrationStep(jcrTemplate: JcrTemplate, repositoryVersionService: RepositoryVersionService) {

  def migrate(): Unit = {
    jcrTemplate.execute { session =>
      val node = session.getNode("/$configuration/versions")
      // Each property's name and string value become the two arguments of Version.valueOf.
      JcrUtils.forEachNonJcrProperty(node, property => repositoryVersionService.storeVersionOfComponent(Version.valueOf(property.getName, property.getString)))
    }
  }
}
