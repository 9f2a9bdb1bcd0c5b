/*
 * Routes a processor type string to its ProcessorHandler, using the Spring-injected handler list
 * keyed by each handler's `type`. The first MacroProcessorHandler in that list is kept aside as
 * the fallback for unregistered types.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor

import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.{MacroProcessorHandler, ProcessorHandler}
import com.torrotro.deployit.plugin.stitch.service.engine.util.StrategyRegistry
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import java.util
import scala.jdk.CollectionConverters._

@Autowired
@Service
class DynamicProcessorHandlerRegistry(handlers: util.List[ProcessorHandler]) extends ProcessorHandlerRegistry {
  private val macroProcessorHandler = handlers.asScala.toList.find(_.isInstanceOf[MacroProcessorHandler])
  private val registry = StrategyRegistry.buildRegistry[String, ProcessorHandler](handlers)(_.`type`)

  // Unknown types fall back to the macro handler, if one is registered
  override def handlerFor(`type`: String): ProcessorHandler = registry.getByKey(`type`, {
    // getOrElse takes its argument by name, so the exception is thrown only when there is no macro
    // handler, and it carries the unmatched key.
    key => macroProcessorHandler.getOrElse(throw UnknownProcessorTypeException(key))
  })

  /**
   * True when any handler's fileParameterName equals the given name; an empty handler list gives
   * false.
   */
  override def fileNameParameterSupported(parameterName: String): Boolean = handlers.asScala.toList.map(_.fileParameterName).contains(parameterName)
}
