package com.torrotro.deployit.core.serializers.mapper

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator.Feature
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper

/** The YAML mapper of the patch dictionaries: no leading document marker, quotes only where YAML needs them. */
object YamlSerialization {
  val mapper: ObjectMapper = new YAMLMapper().enable(Feature.MINIMIZE_QUOTES).disable(Feature.WRITE_DOC_START_MARKER)
}
