/*
 * Picks an interceptor: NoopInterceptor when the source and destination paths are equal, otherwise
 * CopyFilesInterceptor if preserve is set, else MoveFilesInterceptor.
 */
package com.torrotro.deployit.migration

import java.io.File

object FileArtifactsMigrationInterceptor {
  def create(source: File, destination: File, preserve: Boolean): ArtifactsMigrationInterceptor = {
    if (source == destination) {
      NoopInterceptor
    } else if (preserve) {
      new CopyFilesInterceptor(source, destination)
    } else {
      new MoveFilesInterceptor(source, destination)
    }
  }
}
