package com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter

import java.io.Reader

import com.torrotro.deployit.plugin.api.flow.ExecutionContext

/**
  * Represents an input from which engine can source information about contained rules.
  *
  * Input can be any resource which supports listing and is text readable,
  * for example local folder or artifactory repository.
  */
trait SourceEntryAdapter {
  /**
    * Return human-readable path of the input, as string.
    */
  val path: String

  /**
    * Check if entry exists.
    */
  def exists: Boolean

  /**
    * Check if entry represents directly readable file.
    */
  def isFile: Boolean

  /**
    * In case entry is a directory, list and return its children entries as [[com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter.SourceEntryAdapter]] objects,
    * otherwise return empty list.
    */
  def list(implicit ctx: ExecutionContext): Stream[SourceEntryAdapter]

  /**
    * Return Reader for content of this entry.
    * In case when this is a directory, behavior is undefined.
    */
  def read(): Reader

  /**
    * Check if entry exists and is a directly readable file.
    */
  def fileExists: Boolean = exists && isFile
}
