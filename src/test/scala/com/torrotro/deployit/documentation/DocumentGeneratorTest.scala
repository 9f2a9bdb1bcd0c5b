package com.torrotro.deployit.documentation

import java.io.File
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DocumentGeneratorTest {

  @Test def turnsMarkdownIntoHtmlWithPlaceholdersAndCiReference(): Unit = {
    val dir = Files.createTempDirectory("docgen").toFile
    val md = new File(dir, "guide.md")
    Files.writeString(md.toPath, "# {{title}}\n\nSome *text*.\n")
    val props = new File(dir, "doc.properties")
    Files.writeString(props.toPath, "guide.title=Test Guide\nguide.appendCiReference=true\nguide.prefixes=it\n")
    val template = getClass.getResource("/com/torrotro/deployit/documentation/document-template.html").toString
    DocumentGenerator.main(Array("-source", md.getPath, "-workingDir", dir.getPath, "-properties", props.getPath, "-htmlTemplate", template))
    val html = Files.readString(new File(dir, "guide.html").toPath)
    assertTrue(html.contains("<h1>Test Guide</h1>"), html)
    assertTrue(html.contains("<em>text</em>"))
    assertTrue(html.contains("<a name='it.Dude'></a><h3 class='ci-detail-title'>it.Dude</h3>"))
    assertFalse(html.contains("udm.Environment"))
    assertTrue(html.trim.endsWith("</html>"))
  }
}
