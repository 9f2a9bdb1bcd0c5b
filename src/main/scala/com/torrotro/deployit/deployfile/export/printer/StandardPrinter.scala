/*
 * Builds the text of an exported deploy file as nested brace blocks, with each function returning
 * one fragment string. Callers compose fragments by passing inner content as the renderer
 * argument, which is often by-name and so is evaluated only when the outer string is built. Text
 * values pass through string, which quotes and escapes each line, and map literals pass through
 * map. Java collections are walked through the imported implicit conversions, and no state is kept
 * between calls.
 */
package com.torrotro.deployit.deployfile.export.printer

import com.torrotro.deployit.deployfile.export.renderer.DirectoryPermissions

import scala.language.postfixOps
import scala.collection.JavaConverters._
import scala.collection.convert.ImplicitConversions._

object StandardPrinter {

  def wrapWithXld(content: String): String = {
    s"xld {\n$content\n}"
  }

  def printProperty(name: String, value: Any): String =
    s"$name = $value"

  def printCollectionProperty[T](name: String, items: java.util.Collection[T], renderer: T => String): String =
    s"""$name = [
       |${items.map(item => renderer(item)) mkString(",\n")}
       |]""".stripMargin

  def printCiCollectionProperty[T](name: String, items: java.util.Collection[T], renderer: T => String): String = s"""$name = [
       |${items.map(item => renderer(item)) mkString(",\n")}
       |]""".stripMargin

  def printArtifact(name: String, value: Any): String =
    s"$name = upload($value)"

  def printMapStringStringProperty(name: String, items: java.util.Map[String, String], renderer: String => String): String =
    s"$name = ${map(items.asScala.toMap)(renderer)}"

  def printRef(property: String):String = {
    "ref(" + string(property) + ")"
  }

  def printRelRef(property: String):String = {
    "relRef(" + string(property) + ")"
  }

  def printEnvironmentStructure(name: String)(renderer: => String): String =
    s"environment(${string(name)}) {\n$renderer\n}"

  def printDirectoryStructure(forDirectories: Map[String, DirectoryPermissions])(renderer: => String): String =
    // Each entry comes from printDirectoryWithPermissions, and entries are joined with ", " inside
    // define(...) before the renderer body is placed in braces.
    s"""|define(
        |${forDirectories.map{ case (forDirectory, directory ) => printDirectoryWithPermissions(forDirectory, directory)} mkString ", "}
        |) {
        |$renderer
        |}""".stripMargin

  def printDirectoryWithPermissions(forDirectory: String, directory : DirectoryPermissions): String =
  {
    val permissions = directory.permissions
    // A directory without permissions prints as a plain quoted id, so "logs" with id "app's" gives
    // logs: 'app\'s'. Otherwise a directory block is emitted whose permission values are lists of
    // quoted strings.
    if (permissions.isEmpty) {
      forDirectory + ": '" + escape(directory.id) + "'"
    }
    else {
      s"""|$forDirectory: directory('${escape(directory.id)}') {
            |permissions = ${map(permissions)(_.map(string).mkString("[", ", ", "]"))}
            |}""".stripMargin
    }
  }

  def printDictionaryStructure(name: String, entries: Map[String, String])(renderer: => String): String =
    // An empty rendered body omits the brace block entirely, so the dictionary ends right after
    // its closing parenthesis.
    s"dictionary(${string(name)}, ${map(entries)(identity)})${renderer match { case "" => ""; case rendered => s"{\n$rendered\n}" }}".stripMargin

  def printInfraStructure(ciType: String, name: String)(renderer: => String): String =
    s"infrastructure(${string(name)}, ${string(ciType.toString)}) {\n$renderer\n}"

  def printPackageStructure(packageName: String,version: String,appName : String)(renderer: => String): String =
    s"${packageName}(${string(appName)}, ${string(version)}) {\n$renderer\n}"

  def printDeployablesStructure[T](items: java.util.Collection[T])(renderer: T => String): String =
    s"${items.map(item => renderer(item)) mkString("\n")}"

  def printDeployable(name: String, ciType: String)(renderer: String): String =
    s"deployable(${string(name)}, ${string(ciType)}) { \n$renderer\n}"

  def printEmbeddedDeployable(name: String, ciType: String)(renderer: String): String =
    s"embeddedDeployable(${string(name)}, ${string(ciType)}) { \n$renderer\n}"

  def printTemplateStructure[T](items: java.util.Collection[T])(renderer: T => String): String =
    s" ${items.map(item => renderer(item)) mkString("\n")}"

  def printTemplate(name: String, ciType: String)(renderer: => String): String =
    s"template(${string(name)}, ${string(ciType)}) {\n$renderer\n}"

  def map[T](map: Map[String, T])(renderer: T => String): String = {
    // An empty map gives [:], while Map("a" -> "1") with identity gives '[', then 'a': 1, then ']'
    // on separate lines.
    if (map isEmpty) {
      "[:]"
    } else {
      s"[\n${(map map { case (key, value) => s"'${escape(key)}': ${renderer(value)}"}) mkString(",\n")}\n]"
    }
  }

  // Renders the value as single-quoted literals, one per line, joined with " +"
  def string(value: String): String =
    // For "a\nb", linesWithSeparators keeps the newline on the first line, giving 'a\n' + and then
    // 'b' on the next line. The empty check is needed because an empty value yields no lines and
    // would otherwise print nothing.
    if (value.isEmpty) "''" else value.linesWithSeparators .map(line => s"'${escape(line)}'") mkString(" +\n")

  /**
   * Backslashes are replaced first, so the backslashes added later for quotes and line breaks are
   * not doubled again.
   */
  private def escape(value: String): String =
    value.replace("\\", "\\\\")
      .replace("'", "\\'")
      .replace("\n", "\\n")
      .replace("\r", "\\r")
}
