package com.torrotro.deployit.core.serializers.mapper

import com.fasterxml.jackson.databind.ObjectMapper

/** The JSON mapper of the patch dictionaries. */
object JsonSerialization {
  val mapper: ObjectMapper = new ObjectMapper()
}
