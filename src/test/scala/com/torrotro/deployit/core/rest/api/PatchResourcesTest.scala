/*
 * Stores an application version with three file artifacts and then drives the patch routes in
 * sequence. It lists the patchable artifacts a page at a time, reads an artifact's content as
 * sections, validates and applies JSON patch entries against that content, refuses an id that is
 * not an artifact, and splits a multi-document YAML text into sections. The content read back from
 * the server is reused verbatim as the input of the validate and apply calls.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.WebContextTest
import java.nio.file.Files

import com.fasterxml.jackson.databind.ObjectMapper
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.overthere.local.LocalFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The patch-dictionary routes in the server's web context, on an artifact the repository holds. */
class PatchResourcesTest extends WebContextTest("patchrest") {
  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  @Test def aStoredArtifactIsListedReadPatchedAndValidated(): Unit = {
    val dir = Files.createTempDirectory("patch")
    def artifact(name: String, file: String, text: String) = {
      // Every artifact sits under version 1.0 and gets its own file in the shared temp directory.
      val a = ci[SourceArtifact]("test-ci.DummyFileArtifact", s"Applications/app/1.0/$name")
      a.setFile(LocalFile.valueOf(Files.writeString(dir.resolve(file), text).toFile))
      a
    }
    // The application, its version and the three artifacts are created in one call.
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[RepositoryService]).create(ci[ConfigurationItem]("udm.Application", "Applications/app"),
      ci[ConfigurationItem]("udm.DeploymentPackage", "Applications/app/1.0"), artifact("config", "app.json", """{"port": 8080}"""), artifact("notes", "notes.txt", "not patchable"),
      artifact("values", "b.yaml", "b: 1"))

    // Only the JSON and YAML artifacts count as patchable and notes.txt is not listed, so
    // X-Total-Count is 2; with one result per page, page 2 holds values.
    val listed = call("POST", "/patch/artifacts/list?resultsPerPage=1&page=2", """["Applications/app"]""")
    assertEquals(("""[{"id":"Applications/app/1.0/values","type":"test-ci.DummyFileArtifact","filename":"b.yaml"}]""", "2"),
      (listed.getContentAsString, listed.getHeader("X-Total-Count")))
    val data = call("GET", "/patch/artifacts/data?ciId=Applications/app/1.0/config").getContentAsString
    // The first section's text is extracted so it can be sent back as patch input.
    val content = new ObjectMapper().readTree(data).at("/sections/0/content").asText
    // The JSON content comes back pretty-printed with two-space indentation.
    assertEquals("""{"sections":[{"content":"{\n  \"port\" : 8080\n}"}]}""", data)
    // Re-encodes the content as a JSON string literal so it can be embedded in the request bodies.
    val json = new ObjectMapper().writeValueAsString(content)
    // A valid entry is answered with a JSON null.
    assertEquals("null", call("POST", "/patch/validate/entry/json", s"""{"content":$json,"entry":{"path":"/port","op":"replace","value":"9090"}}""").getContentAsString)
    // Two entries: the first replaces an existing field, the second targets a path that does not
    // exist.
    val patched = call("POST", "/patch/apply/json", s"""{"sample":$json,"patchEntries":["{\\"op\\":\\"replace\\",\\"path\\":\\"/port\\",\\"value\\":9090}","{\\"op\\":\\"replace\\",\\"path\\":\\"/none\\",\\"value\\":1}"]}""")
    // The first entry is applied (port 9090); errorEntryIndex 1 points at the failing second
    // entry.
    assertEquals("""{"sample":{"content":"{\n  \"port\" : 9090\n}"},"errorEntryIndex":1,"error":"Missing field \"none\""}""", patched.getContentAsString)
    // The version id is not an artifact, so reading its data is refused with 400.
    assertEquals(400, call("GET", "/patch/artifacts/data?ciId=Applications/app/1.0").getStatus)
    // Each YAML document becomes its own section, re-emitted with a leading "---".
    assertEquals("""{"sections":[{"content":"---\na: 1\n"},{"content":"---\nb: 2\n"}]}""", call("POST", "/patch/custom/content/yaml", "a: 1\n---\nb: 2\n").getContentAsString)
  }
}
