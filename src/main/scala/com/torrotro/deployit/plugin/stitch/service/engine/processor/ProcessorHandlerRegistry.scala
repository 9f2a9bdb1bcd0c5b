/*
 * Looks up a ProcessorHandler by type string, and tells whether a given parameter name is
 * supported as a file name.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor

import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.ProcessorHandler

trait ProcessorHandlerRegistry {
  def handlerFor(`type`: String): ProcessorHandler

  def fileNameParameterSupported(parameterName: String): Boolean

}
