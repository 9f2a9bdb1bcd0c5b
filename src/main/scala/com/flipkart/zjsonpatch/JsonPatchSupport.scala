/*
 * Looks up the Jackson node that a JSON Pointer string addresses within content.
 */
package com.flipkart.zjsonpatch

import com.fasterxml.jackson.databind.JsonNode

object JsonPatchSupport {

  def retrieveByPath(pointer: String, content: JsonNode): JsonNode =
    JsonPointer.parse(pointer).evaluate(content)

}
