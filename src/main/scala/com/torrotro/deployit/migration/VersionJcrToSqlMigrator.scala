/*
 * Copies component versions from the JCR node /$configuration/versions into the SQL version
 * service. Each non-JCR property becomes one stored version, built by Version.valueOf from the
 * property's name and string value. All of this runs in one jcrTemplate session.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.jcr.JcrUtils.forEachNonJcrProperty
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService

class VersionJcrToSqlMigrator(jcrTemplate: JcrTemplate, repositoryVersionService: SqlRepositoryVersionService) {
  def migrate(): Unit = {
    jcrTemplate.execute { session =>
      val node = session.getNode("/$configuration/versions")
      forEachNonJcrProperty(node, property => {
        repositoryVersionService.storeVersionOfComponent(Version.valueOf(property.getName, property.getString))
      })
    }
  }
}
