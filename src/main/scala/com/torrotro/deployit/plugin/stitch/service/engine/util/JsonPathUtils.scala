/*
 * Turns a Jackson mapping error's reference path into a dotted string; for example, field a, then
 * index 2, then field b gives a[2].b.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.util

import com.fasterxml.jackson.databind.JsonMappingException

import scala.jdk.CollectionConverters._

object JsonPathUtils {
  def getPath(exception: JsonMappingException): String = {
    exception.getPath.asScala.toList.foldLeft("") { case (acc, ref) =>
      if (ref.getFieldName != null) {
        (if (acc.isEmpty) acc else acc + ".") + ref.getFieldName
      } else {
        s"$acc[${ref.getIndex}]"
      }
    }
  }
}
