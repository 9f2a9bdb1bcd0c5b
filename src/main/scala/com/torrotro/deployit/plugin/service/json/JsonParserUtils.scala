package com.torrotro.deployit.plugin.service.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.{NullNode, TextNode}
import com.torrotro.json_patch.Utils

object JsonParserUtils {

  /**
    * Creates a formatted json
    */
  def prettify(data: String)(implicit mapper: ObjectMapper): String = {
    // Input is trimmed and read as a plain Object, so any JSON value type is accepted and printed
    // back.
    val value = mapper.readValue(data.trim, classOf[Object])
    mapper.writerWithDefaultPrettyPrinter.writeValueAsString(value)
  }

  /**
    * Wraps the string in a TextNode (a NullNode for `null`)
    * and passes it through Utils.transformValue
    */
  def parseStringValue(value: String)(implicit mapper: ObjectMapper) =
    Utils.transformValue(mapper, Option(value).map(new TextNode(_)).getOrElse(NullNode.getInstance))

}
