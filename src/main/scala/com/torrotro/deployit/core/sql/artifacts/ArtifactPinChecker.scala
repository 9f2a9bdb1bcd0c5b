/*
 * Declares one abstract Boolean query on a checksum string, which implementations answer.
 */
package com.torrotro.deployit.core.sql.artifacts

trait ArtifactPinChecker {
  def isPinnedByExternalReference(checksum: String): Boolean
}
