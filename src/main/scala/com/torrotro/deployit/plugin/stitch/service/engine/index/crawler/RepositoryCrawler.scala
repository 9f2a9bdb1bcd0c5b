/*
 * Declares the contract for crawling a source adapter into a lazy stream of parsed stitch
 * definitions with their content, along with the repository exception hierarchy and the name
 * prefixes and suffixes for stitch declaration files.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.crawler

import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter.SourceEntryAdapter
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser.SnippetRange
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchDefinitionDTO

trait RepositoryCrawler {
  /**
   * The result is a Scala Stream, so entries are produced only as a consumer walks it.
   */
  def crawl(sourceAdapter: SourceEntryAdapter)(implicit ctx: ExecutionContext): Stream[StitchDefinitionsWithContent]
}

object RepositoryCrawler {
  class StitchRepositoryException(val throwable: Throwable, val message: String) extends DeployitException(throwable, message) {
    /**
     * Passes null as the cause, for failures described only by a message.
     */
    def this(message: String) = this(null, message)
  }
  /**
   * Lets callers build the exception without new, with a null cause.
   */
  object StitchRepositoryException { def apply(message: String) = new StitchRepositoryException(message) }
  class StitchRepositoryMergeException(throwable: Throwable, message: String) extends StitchRepositoryException(throwable, message)
  class StitchRepositoryMergeConflictsException(message: String) extends StitchRepositoryException(message)
  case class StitchRepositoryParseException(override val throwable: Throwable, override val message: String) extends StitchRepositoryException(throwable, message)
  case class StitchRepositoryLoadException(override val message: String) extends StitchRepositoryException(message)

  val stitchDeclarationFilePrefixes = "stitch-rules" :: Nil
  /**
   * Both spellings of the YAML extension are accepted.
   */
  val stitchDeclarationFileSuffixes = "yaml" :: "yml" :: Nil
}

/**
 * Keeps the text as a String, unlike the Reader in RepositoryContent.
 */
case class StitchDefinitionsWithContent(
                                         stitchDefinitions: List[StitchDefinitionDTO],
                                         parserContext: Map[String, SnippetRange],
                                         contentLocation: String,
                                         content: String
                                       )
