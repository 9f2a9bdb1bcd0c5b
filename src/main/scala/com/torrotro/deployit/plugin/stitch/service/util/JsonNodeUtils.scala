package com.torrotro.deployit.plugin.stitch.service.util

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.jayway.jsonpath.{JsonPath, PathNotFoundException}

import scala.jdk.CollectionConverters._

/**
 * Utilities to process and merge JSON nodes
 */
object JsonNodeUtils {

  /**
   * deep-merge two JSON nodes
   * @param input JSON node
   * @param result JSON node
   * @return merged JSON node
   */
  def merge(input: JsonNode, result: JsonNode): JsonNode = {
    // Arrays are never merged element-wise: if either side is an array, or the result is a scalar,
    // the result node replaces the input wholesale as a copy.
    if (!input.isArray && !result.isArray && !result.isValueNode) {

      val concatenatedNode = input.deepCopy().asInstanceOf[ObjectNode]

      // A field present in both nodes appears twice here. Neither node is mutated, so each pass
      // sets the same value.
      val fieldList = input.fieldNames().asScala.toList ++ result.fieldNames().asScala.toList

      for (field <- fieldList) {
        val getField = result.get(field)
        val hasField = result.has(field)

        // nested objects are merged recursively; fields missing from result keep the input value
        if (input.has(field) && ((!input.get(field).isValueNode && !input.get(field).isArray) || !hasField)) {
          if (hasField) concatenatedNode.set(field, merge(input.get(field), getField))
        }
        else concatenatedNode.set(field, getField)
      }

      concatenatedNode
    }
    else {
      result.deepCopy()
    }
  }

  /**
   * Does JsonPath merge by executing the JsonPath and it merges to-be-merged Json at that JsonPath.
   * If the JsonPath returns Object then that object will be merged using JsonMerge
   * If the JsonPath returns String, Number, Boolean, then it is replaced with the
   * to-be-merged Json node
   * Returns JsonNode after merge operation.
   */
  def jsonPathMerge(input: JsonNode, toBeMergedJson: JsonNode,jsonPath: String,mapper: ObjectMapper): JsonNode = {
    val node = try{
      // Input is re-serialized because JsonPath parses its own document.
      mapper.valueToTree[JsonNode](JsonPath.parse(input.toString).read(jsonPath))
    }
    catch {
      case ex: PathNotFoundException => throw JsonMergeException(ex, "JSONPath [" + jsonPath + "] could not be found")
    }

    // Null and scalar targets are replaced outright; objects and arrays go through merge.
    if (node.isNull || node.isBoolean || node.isNumber || node.isTextual){
      mapper.valueToTree[JsonNode](JsonPath.parse(input.toString).set(jsonPath, toBeMergedJson).json())
    }
    else {
      mapper.valueToTree[JsonNode](JsonPath.parse(input.toString).set(jsonPath, merge(node, toBeMergedJson)).json())
    }
  }
}
