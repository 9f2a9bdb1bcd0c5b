/*
 * Boots the type system, writes a test type's descriptor as JSON with DescriptorJsonWriter, and
 * parses it back. It then checks the type name, the first supertype and how one password property
 * is described.
 */
package com.torrotro.deployit.core.rest.json

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.Type
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DescriptorJsonWriterTest {
  @Test def writesATypeWithItsPropertiesAsJson(): Unit = {
    LocalBooter.boot()
    val json = new ObjectMapper().readTree(new DescriptorJsonWriter().toJson(Type.valueOf("test-ci.DummyConfigurationItem").getDescriptor))
    assertEquals("test-ci.DummyConfigurationItem", json.get("type").asText)
    assertEquals("udm.BaseConfigurationItem", json.get("superTypes").get(0).asText)
    val props = json.get("properties")
    // properties is an array, so the password property is found by its name rather than by
    // position.
    val password = (0 until props.size).map(props.get).find(_.get("name").asText == "passwordProperty").get
    // Expected kind STRING, password true, and no hidden field at all.
    assertEquals(("STRING", true, false), (password.get("kind").asText, password.get("password").asBoolean, password.get("hidden") != null))
  }
}
