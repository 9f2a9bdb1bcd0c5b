/*
 * Registers YAML as a Spring-managed patch format, matching both yml and yaml extensions.
 */
package com.torrotro.deployit.plugin.support

import org.springframework.stereotype.Component

@Component
class YamlPatchFormatSupport extends PatchFormatSupport {

  override def fileExtensions: List[String] = List("yml", "yaml")
}
