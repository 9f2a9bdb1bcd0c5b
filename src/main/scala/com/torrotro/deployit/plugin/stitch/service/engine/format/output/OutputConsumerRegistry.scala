/*
 * Maps each file format name to the OutputConsumer that writes it. The map is built once from
 * every consumer in the Spring context. Asking for an unregistered format throws
 * UnknownOutputTypeException.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.output

import java.util

import com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer.OutputConsumer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

trait OutputConsumerRegistry {
  def consumerFor(format: String): OutputConsumer
}

/** The output consumers of the context, by each file format they write. */
@Service
@Autowired
class DynamicOutputConsumerRegistry(consumers: util.List[OutputConsumer]) extends OutputConsumerRegistry {
  /**
   * If two consumers claim the same format, toMap keeps the one that comes later in the injected
   * list.
   */
  private val registry = consumers.asScala.flatMap(c => c.getFileFormats.asScala.map(_ -> c)).toMap
  /**
   * The exception is built only on a miss, because getOrElse takes its default by name.
   */
  override def consumerFor(format: String): OutputConsumer = registry.getOrElse(format, throw UnknownOutputTypeException(format))
}
