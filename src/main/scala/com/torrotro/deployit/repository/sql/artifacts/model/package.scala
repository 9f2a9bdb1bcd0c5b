package com.torrotro.deployit.repository.sql.artifacts

/** The repository's artifact file rows are the REST answer's ArtifactFileInfo. */
package object model {
  type ArtifactFileInfo = ai.digital.deploy.sql.model.ArtifactFileInfo
  val ArtifactFileInfo: ai.digital.deploy.sql.model.ArtifactFileInfo.type = ai.digital.deploy.sql.model.ArtifactFileInfo
}
