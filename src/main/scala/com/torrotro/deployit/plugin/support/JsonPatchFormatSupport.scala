/*
 * Registers JSON as a Spring-managed patch format, matched by the json extension.
 */
package com.torrotro.deployit.plugin.support

import org.springframework.stereotype.Component

@Component
class JsonPatchFormatSupport extends PatchFormatSupport {

  override def fileExtensions: List[String] = List("json")
}
