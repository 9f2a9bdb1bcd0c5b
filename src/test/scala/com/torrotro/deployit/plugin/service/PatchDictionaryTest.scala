/*
 * Exercises the JSON and YAML PatchFormatSupport together with DefaultValidationService. Patch
 * entries and activators are validated against a small JSON sample, and patches are applied to
 * JSON and YAML. It also looks up a snippet path from a line number and a line number from a path.
 */
package com.torrotro.deployit.plugin.service

import com.torrotro.deployit.model.{Activator, PatchEntry}
import com.torrotro.deployit.plugin.service.json.{JacksonSnippetService, JsonPatchFormatSupport, YamlPatchFormatSupport}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PatchDictionaryTest {
  private val json = new JsonPatchFormatSupport(new JacksonSnippetService)
  private val yaml = new YamlPatchFormatSupport(new JacksonSnippetService)
  private val validation = new DefaultValidationService
  /**
   * sample has /server/port = 8080 and /server/hosts = ["a"], the targets of the patches and
   * activators below.
   */
  private val sample = """{"server": {"port": 8080, "hosts": ["a"]}}"""

  @Test def validatesAndAppliesAJsonPatch(): Unit = {
    implicit val support: PatchFormatSupport = json
    // None means the entry passed validation against sample.
    assertEquals(None, validation.validatePatchEntry(sample, PatchEntry("/server/port", "replace", "9090")))
    // The operations apply in order: port 8080 becomes 9090, then /- appends b to the end of
    // hosts. The output is compact JSON.
    assertEquals("""{"server":{"port":9090,"hosts":["a","b"]}}""",
      json.applyPatch("""[{"op": "replace", "path": "/server/port", "value": 9090}, {"op": "add", "path": "/server/hosts/-", "value": "b"}]""", sample))
    assertEquals(None, validation.validateActivator(sample, Activator("/server/port", "equals", "8080")))
  }

  @Test def refusesABadPatch(): Unit = {
    implicit val support: PatchFormatSupport = json
    assertTrue(validation.validatePatchEntry(sample, PatchEntry("/server/port", "move", "x")).get.toString.contains("Invalid operation \"move\""))
    assertTrue(validation.validatePatchEntry(sample, PatchEntry("/server/missing", "replace", "1")).isDefined)
    assertTrue(validation.validateActivator(sample, Activator("/server/port", "bigger", "1")).get.toString.contains("Invalid condition"))
    // Only the second activator fails, because port is 8080 and not 1, so the only index reported
    // is 1.
    assertTrue(validation.validateActivators(sample, List(Activator("/server/port", "equals", "8080"), Activator("/server/port", "equals", "1"))).map(_.index) == List(1))
    // A replace on a path that doesn't exist throws rather than adding the path.
    assertThrows(classOf[Exception], () => json.applyPatch("""[{"op": "replace", "path": "/server/missing", "value": 1}]""", sample))
  }

  @Test def appliesAPatchToYamlAndFindsLines(): Unit = {
    val doc = "server:\n  port: 8080\n"
    // The YAML output begins with the --- document marker.
    assertEquals("---\nserver:\n  port: 9090\n", yaml.applyPatch("""[{"op": "replace", "path": "/server/port", "value": 9090}]""", doc))
    assertEquals("/server/port", json.getSnippet(new java.io.ByteArrayInputStream("{\n  \"server\": {\n    \"port\": 8080\n  }\n}".getBytes), 3).path)
    assertEquals(2, yaml.getPathLine(new java.io.ByteArrayInputStream(doc.getBytes), "/server/port"))
  }
}
