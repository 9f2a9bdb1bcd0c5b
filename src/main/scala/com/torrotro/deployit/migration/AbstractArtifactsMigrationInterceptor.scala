/*
 * Gives ArtifactsMigrationInterceptor empty before and after hooks, so subclasses override only
 * what they need.
 */
package com.torrotro.deployit.migration

abstract class AbstractArtifactsMigrationInterceptor extends ArtifactsMigrationInterceptor {
  override def before() {}
  override def after() {}
}
