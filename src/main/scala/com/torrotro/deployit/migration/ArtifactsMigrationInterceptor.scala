/*
 * Declares two parameterless hooks, before and after, which interceptors implement.
 */
package com.torrotro.deployit.migration

trait ArtifactsMigrationInterceptor {
  def before()
  def after()
}
