/*
 * Copies the whole source directory tree into destination in the after phase of an artifact
 * migration, logging before and after.
 */
package com.torrotro.deployit.migration

import java.io.File

import grizzled.slf4j.Logging
import org.apache.commons.io.FileUtils

class CopyFilesInterceptor(source: File, destination: File) extends AbstractArtifactsMigrationInterceptor with Logging {
  override def after() = {
    logger.info(s"Migrating artifacts from file system. Copying from $source to $destination.")
    // The copy leaves the source files in place.
    FileUtils.copyDirectory(source, destination)
    logger.info(s"Migrated artifacts.")
  }
}
