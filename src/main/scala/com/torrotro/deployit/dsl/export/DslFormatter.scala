/*
 * Reindents generated DSL line by line, using bracket depth and quoted-string continuation, both
 * kept in vars that the closure updates as each line is processed in order.
 */
package com.torrotro.deployit.dsl.export

object DslFormatter {
  val indentation = "  "

  def format(unformattedCode: String): String = {
    var lastStartingQuote: Option[Int] = None
    var depth = 0
    def indent(line: String) = {
      // Closing brackets lower the depth before indenting, so they line up with the line that
      // opened them.
      if (line.trim.startsWith("}") || line.trim.startsWith("]") || line.trim.startsWith(")"))
        depth -= 1

      // continuation lines of a quoted string align with its opening quote
      val indentedLine = lastStartingQuote.map(" " * _).getOrElse(indentation * depth) + line

      if (line.trim.endsWith("{") || line.trim.endsWith("[") || line.trim.endsWith("("))
        depth += 1

      // For example, "  x = 'ab' +" has its quote at column 6, so the next line gets 6 spaces
      // instead of the depth indentation.
      if (indentedLine.trim.endsWith("' +")) lastStartingQuote = Some(indentedLine.indexOf("'"))
      else lastStartingQuote = None

      indentedLine
    }

    val indentedLines = unformattedCode.linesIterator.map { line => indent(line) }

    indentedLines.mkString("\n")
  }
}
