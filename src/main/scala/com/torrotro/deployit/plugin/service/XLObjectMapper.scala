/*
 * Creates a Jackson mapper with fixed output formatting for either JSON or YAML content.
 */
package com.torrotro.deployit.plugin.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.{YAMLGenerator, YAMLMapper}

object XLObjectMapper {
  def createMapper(contentType: SupportedContentType): ObjectMapper = contentType match {
    case Json =>
      new ObjectMapper().setDefaultPrettyPrinter(PrettyPrinters.defaultJson)
    case Yaml =>
      // YAML output omits the document start marker, quotes only where needed, uses platform line
      // breaks and indents array items.
      new YAMLMapper()
        .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
        .enable(YAMLGenerator.Feature.USE_PLATFORM_LINE_BREAKS)
        .enable(YAMLGenerator.Feature.INDENT_ARRAYS)
  }
}
