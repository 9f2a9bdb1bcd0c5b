/*
 * Creates one Jackson ObjectMapper with this Spring component and hands that same instance to
 * every caller.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor

import com.fasterxml.jackson.databind._
import org.springframework.stereotype.Component

@Component
class ObjectMapperFactory {
  private val _instance: ObjectMapper = new ObjectMapper

  def mapper(): ObjectMapper = _instance
}
