/*
 * Runs `PluginCIMarkdownGenerator.main` with a markdown file and a package to scan. It checks that
 * one "## Name ##" section per CI class in that package is appended after the file's existing
 * text, with the type and property lines. With no arguments the sections go to standard output,
 * which the second test captures by swapping `System.out`.
 */
package com.torrotro.deployit.documentation

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PluginCIMarkdownGeneratorTest {

  @Test def appendsAMarkdownSectionPerConfigurationItemClass(): Unit = {
    val file = Files.createTempFile("ci", ".md")
    Files.writeString(file, "# CIs\n")
    PluginCIMarkdownGenerator.main(Array(file.toString, "com.torrotro.deployit.ci.artifact"))
    val md = Files.readString(file)
    assertTrue(md.startsWith("# CIs\n\n## "), md)
    assertTrue(md.contains("## ConfigurationFiles ##\n\n"), md)
    assertTrue(md.contains("_Type_: com.torrotro.deployit.ci.artifact.ConfigurationFiles"))
    assertTrue(md.contains("* **location(STRING)**: Location of the artifact on the server"))
    // Application lies outside the scanned package, so it gets no section.
    assertFalse(md.contains("## Application ##"))
  }

  @Test def printsTheSectionsWhenNoFileIsGiven(): Unit = {
    val out = new java.io.ByteArrayOutputStream
    val stdout = System.out
    System.setOut(new java.io.PrintStream(out, true))
    // `System.out` is restored in `finally`, so a failing run cannot leave later tests writing
    // into the buffer.
    try PluginCIMarkdownGenerator.main(Array()) finally System.setOut(stdout)
    assertTrue(out.toString.contains("## ConfigurationFiles ##"))
  }
}
