/*
 * Copies the repository id from the JCR metadata service into the SQL one. Each id that
 * getRepositoryId yields is handed to validateAndStoreRepositoryId. When there is none, migrate
 * stores nothing and succeeds.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.metadata.sql.SqlRepositoryMetadataService
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService

class MetadataJcrToSqlMigrator(jcrTemplate: JcrTemplate, repositoryMetadataService: SqlRepositoryMetadataService) {
  val jcrRepositoryMetadataService = new JcrRepositoryMetadataService(jcrTemplate)

  def migrate(): Unit = {
    jcrRepositoryMetadataService.getRepositoryId foreach { repositoryId =>
      repositoryMetadataService.validateAndStoreRepositoryId(repositoryId)
    }
  }
}
