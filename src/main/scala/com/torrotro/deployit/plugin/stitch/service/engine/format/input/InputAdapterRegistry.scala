/*
 * Maps each file format name to the InputAdapter that reads it. The map is built once from every
 * adapter Spring injects. An unregistered format throws UnknownInputTypeException, and the preview
 * catches this with Try to skip files.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.input

import java.util

import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.InputAdapter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

trait InputAdapterRegistry {
  def adapterFor(format: String): InputAdapter
}

/** The input adapters of the context, by each file format they read. */
@Service
@Autowired
class DynamicInputAdapterRegistry(adapters: util.List[InputAdapter]) extends InputAdapterRegistry {
  /**
   * If two adapters list the same format, toMap keeps the later one in list order.
   */
  private val registry = adapters.asScala.flatMap(a => a.getFileFormats.asScala.map(_ -> a)).toMap
  /**
   * getOrElse evaluates the throw only when the format is missing.
   */
  override def adapterFor(format: String): InputAdapter = registry.getOrElse(format, throw UnknownInputTypeException(format))
}
