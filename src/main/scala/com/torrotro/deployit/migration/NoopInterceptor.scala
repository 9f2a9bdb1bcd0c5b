/*
 * Interceptor whose before and after phases both do nothing.
 */
package com.torrotro.deployit.migration

object NoopInterceptor extends ArtifactsMigrationInterceptor {
  override def before(): Unit = {}
  override def after(): Unit = {}
}
