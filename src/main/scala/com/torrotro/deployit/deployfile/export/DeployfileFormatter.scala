/*
 * Re-indents generated Deployfile text line by line, tracking nesting depth from brackets that
 * close a line's start or open its end, and aligning a string continued with "' +" under its
 * opening quote.
 */
package com.torrotro.deployit.deployfile.export

object DeployfileFormatter {

  val indentation = "  "

  def format(unformattedCode: String): String = {
    // column of the opening quote of a string continued with "' +" on the previous line
    var lastStartingQuote: Option[Int] = None
    var depth = 0
    def indent(line: String) = {
      // Closers dedent before the line is placed and openers deepen after it, so "}, {" stays at
      // the outer level while the next line goes back inside.
      if (line.trim.startsWith("}") || line.trim.startsWith("]") || line.trim.startsWith(")")) depth -= 1
      val indentedLine = lastStartingQuote.map(" " * _).getOrElse(indentation * depth) + line
      if (line.trim.endsWith("{") || line.trim.endsWith("[") || line.trim.endsWith("(")) depth += 1
      if (indentedLine.trim.endsWith("' +")) {
        lastStartingQuote = Some(indentedLine.indexOf("'"))
      } else {
        lastStartingQuote = None
      }
      indentedLine
    }

    val indentedLines = unformattedCode.linesIterator.map(indent)
    indentedLines.mkString("\n")
  }

}
