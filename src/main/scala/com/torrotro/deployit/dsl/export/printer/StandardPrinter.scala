/*
 * Turns export data into text of a brace-and-bracket DSL. Each block builder (environment,
 * infrastructure, dictionary, directory scope) takes a by-name renderer and splices its output
 * between braces, so nested blocks are built by calling builders inside renderers. Names and
 * values pass through string and escape, which quote with single quotes; map renders keyed
 * entries.
 */
package com.torrotro.deployit.dsl.export.printer

import com.torrotro.deployit.dsl.export.renderer.DirectoryPermissions

import scala.collection.JavaConverters._

object StandardPrinter {
  def wrapWithXld(dsl: String): String = {
    s"""xld {
       |$dsl
       |}""".stripMargin
  }

  def printProperty(name: String, value: Any): String = {
    s"$name = $value"
  }

  def printCollectionProperty[T](name: String, items: java.util.Collection[T], renderer: (T) => String): String = {
    s"""$name = [
       |${items.asScala.map(renderer).mkString(",\n")}
       |]""".stripMargin
  }

  def printMapStringStringProperty(name: String, items: java.util.Map[String, String], renderer: (String) => String): String = {
    s"$name = ${map(items.asScala.toMap)(renderer)}"
  }

  def printRef(property: String): String = s"ref(${string(property)})"

  def printEnvironmentStructure(name: String)(renderer: => String): String =
    s"""|environment(${string(name)}) {
        |$renderer
        |}""".stripMargin

  def printDirectoryStructure(forDirectories: Map[String, DirectoryPermissions])(renderer: => String): String =
    s"""|scope(
        |${forDirectories.map { case (forDirectory, directory) => printDirectoryWithPermissions(forDirectory, directory) }.mkString(", ")}
        |) {
        |$renderer
        |}""".stripMargin

  /**
   * Directories without permissions collapse to a bare quoted id; otherwise each permission list
   * is shown as a quoted bracketed list inside a directory block.
   */
  def printDirectoryWithPermissions(forDirectory: String, directory: DirectoryPermissions): String = {
    val permissions = directory.permissions

    if (permissions.isEmpty)
      s"""$forDirectory: '${escape(directory.id)}'"""
    else
      s"""|$forDirectory: directory('${escape(directory.id)}') {
            |permissions = ${
        map(permissions) { value =>
          value.map(string).mkString("[", ", ", "]")
        }
      }
            |}""".stripMargin
  }

  // The body block is only appended when the renderer produces something
  def printDictionaryStructure(name: String, entries: Map[String, String])(renderer: => String): String =
    // Values are passed through an identity renderer, so dictionary values are inserted as given,
    // without quoting.
    s"""dictionary(${string(name)}, ${map[String](entries)((v: String) => v)})${
      renderer match {
        case "" => ""
        case r => s""" {
             |$r
             |}""".stripMargin
      }
    }""".stripMargin

  def printInfraStructure(ciType: String, name: String)(renderer: => String): String =
    s"""|infrastructure(${string(name)}, ${string(ciType.toString)}) {
        |$renderer
        |}""".stripMargin

  /**
   * An empty map gives "[:]"; otherwise keys are quoted and escaped, and entries are joined by
   * ",\n" in the map's iteration order.
   */
  def map[T](map: Map[String, T])(renderer: T => String): String =
    map match {
      case entries if entries.isEmpty => s"[:]"
      case entries =>
        s"""|[
          |${entries.map { case (key, value) => s"'${escape(key)}': ${renderer(value)}" }.mkString(",\n")}
          |]""".stripMargin
    }

  /**
   * Multi-line values become concatenated literals: "a\nb" gives 'a\n' + 'b' on two lines, because
   * linesWithSeparators keeps each newline for escape to turn into \n. Empty input yields no
   * lines, hence the explicit ''.
   */
  def string(value: String): String = if (value.isEmpty) "''" else value.linesWithSeparators.map(line => s"'${escape(line)}'").mkString(" +\n")

  /**
   * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
   * doubled again.
   */
  private def escape(value: String): String = value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
}
