/*
 * Converts Terraform HCL input into a Jackson JsonNode. The stream is read fully as UTF-8 text and
 * handed to the native hcl2json library loaded by JNAHclToJsonConvertor. The JSON string it
 * returns is then parsed with the shared JsonSerialization mapper.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter

import java.io.InputStream

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.core.serializers.mapper.JsonSerialization
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.HclInputAdapter.FileFormats
import grizzled.slf4j.Logging
import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Component
import scala.jdk.CollectionConverters._

object HclInputAdapter {
  val FileFormats = Set("tf")
}

@Component
class HclInputAdapter extends InputAdapter with Logging {
  /**
   * Return the set of supported file formats.
   */
  override def getFileFormats(): java.util.Set[String] = FileFormats.asJava

  /**
   * Converts the provided InputStream to JsonNode.
   */
  override def convert(input: InputStream): JsonNode = {
    val hcl = IOUtils.toString(input, "UTF-8")
    val s = JNAHclToJsonConvertor.GO_HCL_LIBRARY.ConvertToJson(hcl, "")

    // A null result from the native call is treated as failure: the error is logged and thrown
    // with the whole input text.
    if (s == null) {
      val message = "Failed to convert hcl to json: " + hcl
      logger.error(message)
      throw new IllegalArgumentException(message)
    } else {
      JsonSerialization.mapper.readTree(s)
    }
  }
}
