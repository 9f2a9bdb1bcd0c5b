/*
 * Provides one shared YAMLMapper that writes YAML with minimal quoting, platform line breaks and
 * indented array items, and omits the leading "---" document marker.
 */
package com.torrotro.deployit.core.serialization

import com.fasterxml.jackson.dataformat.yaml.{YAMLGenerator, YAMLMapper}
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator.Feature

object YamlSerialization {
  val mapper = new YAMLMapper()
    .enable(Feature.MINIMIZE_QUOTES)
    .enable(Feature.USE_PLATFORM_LINE_BREAKS)
    .enable(Feature.INDENT_ARRAYS)
    .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
}
