/*
 * Exposes one shared Jackson ObjectMapper for JSON, set up with a multi-line pretty printer.
 */
package com.torrotro.deployit.core.serialization

import com.fasterxml.jackson.core.util.{DefaultIndenter, DefaultPrettyPrinter}
import com.fasterxml.jackson.databind.ObjectMapper

object JsonSerialization {
  private val prettyPrinter = {
    val defaultPrettyPrinter = new DefaultPrettyPrinter()
    // Arrays are printed on a single line by default; this puts each element on its own line with
    // the platform separator, as objects are.
    defaultPrettyPrinter.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
    defaultPrettyPrinter.indentObjectsWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
    defaultPrettyPrinter
  }
  val mapper = new ObjectMapper().setDefaultPrettyPrinter(prettyPrinter)
}
