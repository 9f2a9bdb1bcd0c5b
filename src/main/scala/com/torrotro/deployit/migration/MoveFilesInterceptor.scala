/*
 * Moves each top-level entry of source into destination in the after phase, then throws naming
 * every entry that could not be renamed.
 */
package com.torrotro.deployit.migration

import java.io.File

import grizzled.slf4j.Logging

class MoveFilesInterceptor(source: File, destination: File) extends AbstractArtifactsMigrationInterceptor with Logging {
  override def after() = {
    logger.info(s"Migrating artifacts from file system. Moving from $source to $destination.")
    // renameTo reports failure by returning false, so failures are collected here and entries
    // already moved stay moved.
    val notMoved = source.listFiles().filterNot(file => file.renameTo(new File(destination, file.getName)))
    if (notMoved.nonEmpty) throw new IllegalStateException(s"Could not move ${notMoved.mkString(", ")} to $destination.")
    logger.info(s"Migrated artifacts.")
  }
}
