package com.torrotro.deployit.core.serializers.mapper

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

/** The shared JSON mapper, with Scala types. */
object JsonSerialization {
  val mapper: ObjectMapper = new ObjectMapper().registerModule(DefaultScalaModule)
}

/** The shared YAML mapper, with Scala types. */
object YamlSerialization {
  val mapper: YAMLMapper = new YAMLMapper()
  mapper.registerModule(DefaultScalaModule)
}
