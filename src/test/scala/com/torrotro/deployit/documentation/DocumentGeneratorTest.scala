/*
 * Runs `DocumentGenerator.main` end to end in temporary directories. Each run takes a markdown
 * source, a properties file whose keys start with the source's base name ("guide."), and an HTML
 * template from test resources. It then reads the result back from guide.html. The last test
 * checks that `IOUtils` refuses a file that includes itself. `TestCopyStep` is the annotated step
 * class whose parameters the step-reference test expects in the output.
 */
package com.torrotro.deployit.documentation

import java.io.File
import java.nio.file.Files

import com.torrotro.overthere.RuntimeIOException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.annotation.meta.field

class DocumentGeneratorTest {

  @Test def turnsMarkdownIntoHtmlWithPlaceholdersAndCiReference(): Unit = {
    val dir = Files.createTempDirectory("docgen").toFile
    val md = new File(dir, "guide.md")
    Files.writeString(md.toPath, "# {{title}}\n\nSome *text*.\n")
    val props = new File(dir, "doc.properties")
    // The title fills the `{{title}}` placeholder. With the CI reference switched on and the
    // prefix set to "it", the output lists it.Dude and leaves out udm types such as
    // udm.Environment.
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

  @Test def appendsStepReferenceWithStepMarkdownAndParameters(): Unit = {
    val dir = Files.createTempDirectory("docgen").toFile
    val md = new File(dir, "guide.md")
    Files.writeString(md.toPath, "# Guide\n")
    val step = new File(dir, "step-test-copy.md")
    Files.writeString(step.toPath, "Copies a *file*.\n")
    val props = new File(dir, "doc.properties")
    // The step package is the one `TestCopyStep` lives in, so its `target-path` parameter appears
    // as a row of the step reference table.
    Files.writeString(props.toPath, s"guide.appendStepReference=true\nguide.stepPackage=${classOf[TestCopyStep].getPackageName}\n")
    val template = getClass.getResource("/com/torrotro/deployit/documentation/document-template.html").toString
    // The step markdown is passed as a second source. Its text ends up under the test-copy heading
    // inside guide.html, and no separate HTML file is written for it.
    DocumentGenerator.main(Array("-source", md.getPath, "-source", step.getPath, "-workingDir", dir.getPath, "-properties", props.getPath, "-htmlTemplate", template))
    val html = Files.readString(new File(dir, "guide.html").toPath)
    assertTrue(html.contains("<h2 class='step-title'>test-copy</h2>\n<p>Copies a <em>file</em>.</p>"), html)
    assertTrue(html.contains("<tr><td>target-path</td><td>String</td><td>true</td><td>false</td><td>Where to copy to</td></tr>"), html)
    assertFalse(new File(dir, "step-test-copy.html").exists)
  }

  @Test def detectsAnIncludeCycleGivenThroughAnotherPath(): Unit = {
    val md = new File(Files.createTempDirectory("docgen").toFile, "guide.md")
    // The file includes itself through "./guide.md", a different path to the same file, and this
    // must still be reported as a dependency cycle.
    Files.writeString(md.toPath, "include::./guide.md\n")
    val e = assertThrows(classOf[RuntimeIOException], () => IOUtils.getTextWithInclusions(md))
    assertTrue(e.getMessage.contains("Dependency cycle"), e.getMessage)
  }
}

@com.torrotro.deployit.plugin.api.rules.StepMetadata(name = "test-copy")
class TestCopyStep {
  // `@field` puts the parameter annotation on the underlying field rather than on the Scala
  // accessors, so the field is where the annotation is found.
  @(com.torrotro.deployit.plugin.api.rules.StepParameter @field)(name = "target-path", description = "Where to copy to")
  var targetPath: String = _
}
