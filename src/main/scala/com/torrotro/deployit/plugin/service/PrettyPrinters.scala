/*
 * Builds a Jackson pretty printer that puts each array element and object field on its own line,
 * using the system line separator.
 */
package com.torrotro.deployit.plugin.service

import com.fasterxml.jackson.core.PrettyPrinter
import com.fasterxml.jackson.core.util.{DefaultIndenter, DefaultPrettyPrinter}

object PrettyPrinters {
  def defaultJson: PrettyPrinter = {
    val defaultPrettyPrinter = new DefaultPrettyPrinter()
    defaultPrettyPrinter.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
    defaultPrettyPrinter.indentObjectsWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
    defaultPrettyPrinter
  }
}
