/*
 * Boots the local type system once for the class and checks the descriptors it registers. The
 * tests cover plugin classes with their supertypes and generic references, setting each kind of
 * field property from typed values and from strings, types defined with defaults and validation
 * rules, and a reboot with a type-defaults file. messages runs descriptor validation on a CI and
 * turns the result into a map from property name to message, so a test can compare all messages in
 * one assertion.
 */
package com.torrotro.deployit.booter.local

import java.util.Date

import com.torrotro.deployit.plugin.api.reflect.{DescriptorRegistry, PropertyKind, Type}
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Deployed}
import com.torrotro.deployit.plugin.test.it.OldDude
import com.torrotro.deployit.test.ci.DummyConfigurationItem.SimpleEnum
import com.torrotro.deployit.test.ci.{DummyConfigurationItem, DummyConfigurationItemWithDate, DummyConfigurationItemWithHiddenProperties}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

object LocalBooterTest {
  /**
   * Under JUnit 5's default per-method lifecycle a BeforeAll method must be static. Scala gives
   * this companion-object method a static forwarder in the class.
   */
  @BeforeAll def boot(): Unit = LocalBooter.boot()
}

class LocalBooterTest {

  private def messages(ci: ConfigurationItem) =
    // toMap keeps one message per property name; if a property has several messages, the last one
    // wins.
    ci.getType.getDescriptor.validate(ci).asScala.map(m => m.getPropertyName -> m.getMessage).toMap

  @Test def registersPluginClassesWithTheirSupertypesAndGenericReferences(): Unit = {
    val developer = DescriptorRegistry.getDescriptor("it.Developer")
    assertEquals(Type.valueOf("it.Dude"), developer.getDeployableType)
    assertEquals(Type.valueOf("it.Computer"), developer.getContainerType)
    assertEquals(Type.valueOf("it.Computer"), developer.getPropertyDescriptor("container").getReferencedType)
    assertTrue(developer.isAssignableTo(Type.valueOf(classOf[Deployed[_, _]])))
    assertTrue(Type.valueOf("it.ScalaDeveloper").isSubTypeOf(Type.valueOf("it.JavaDeveloper")))
    assertTrue(DescriptorRegistry.getSubtypes(Type.valueOf("it.Dude")).contains(Type.valueOf("it.CoolDude")))
    assertThrows(classOf[IllegalStateException], () => DescriptorRegistry.getDescriptor("udm.BaseDeployable").newInstance[ConfigurationItem]("x"))
  }

  @Test def setsEachKindOfFieldPropertyFromValuesAndStrings(): Unit = {
    val d = DescriptorRegistry.getDescriptor("test-ci.DummyConfigurationItem")
    val ci = d.newInstance[DummyConfigurationItem]("Infrastructure/ci")
    val other = d.newInstance[DummyConfigurationItem]("Infrastructure/other")
    // String values are converted to the field's kind. "true" becomes a boolean, "42" an int,
    // "TWO" the enum constant, and "a, b" a set of "a" and "b" with the spaces trimmed. The list
    // keeps its order and its duplicate "x".
    Map[String, AnyRef]("stringProperty" -> "s", "booleanProperty" -> "true", "integerProperty" -> "42", "enumProperty" -> "TWO",
      "stringSetProperty" -> "a, b", "ciProperty" -> other, "setOfCiProperty" -> Set(other).asJava,
      "stringsListProperty" -> List("x", "y", "x").asJava, "listOfCiProperty" -> List(other, ci).asJava,
      "mapProperty" -> Map("k" -> "v").asJava).foreach { case (k, v) => ci.setProperty(k, v) }
    assertEquals(("s", true, 42, SimpleEnum.TWO), (ci.getStringProperty, ci.getBooleanProperty, ci.getIntegerProperty, ci.getEnumProperty))
    assertEquals(Set("a", "b").asJava, ci.getStringSetProperty)
    assertSame(other, ci.getCiProperty)
    assertEquals(List("x", "y", "x").asJava, ci.getStringsListProperty)
    assertEquals(List(other, ci).asJava, ci.getListOfCiProperty)
    assertEquals("v", ci.getProperty[java.util.Map[String, String]]("mapProperty").get("k"))
    assertEquals(PropertyKind.SET_OF_CI, d.getPropertyDescriptor("setOfCiProperty").getKind)
    // other was never given stringProperty, so its only validation message is the required-value
    // one.
    assertEquals(Map("stringProperty" -> "Value is required"), messages(other))

    val dated = DescriptorRegistry.getDescriptor("test-ci.DummyConfigurationItemWithDate").newInstance[DummyConfigurationItemWithDate]("d")
    dated.setProperty("dateProperty", "1970-01-01T00:00:01Z")
    // The ISO instant is read as UTC. One second after the epoch is Date(1000) in milliseconds.
    assertEquals(new Date(1000), dated.getDateProperty)
    val hidden = DescriptorRegistry.getDescriptor("test-ci.DummyConfigurationItemWithHiddenProperties")
    // A hidden property still receives its default value.
    assertEquals(13, hidden.newInstance[DummyConfigurationItemWithHiddenProperties]("h").secretValue)
    assertTrue(hidden.getPropertyDescriptor("secretValue").isHidden)
  }

  @Test def typeDefinitionsAddTypesAndPropertiesWithDefaultsAndRules(): Unit = {
    val guru = DescriptorRegistry.getDescriptor("it.Guru").newInstance[OldDude]("Applications/app/1.0/guru")
    assertEquals(Type.valueOf("it.Guru"), guru.getType)
    assertTrue(guru.getType.isSubTypeOf(Type.valueOf("it.Dude")))
    // it.Guru is created as an OldDude instance and comes with its defaults already set: age 30,
    // mood HAPPY.
    assertEquals((30, "HAPPY"), (guru.getProperty[Integer]("age"), guru.getProperty[String]("mood")))
    val dude = DescriptorRegistry.getDescriptor("it.Dude").newInstance[ConfigurationItem]("Applications/app/1.0/dude")
    Map[String, AnyRef]("skills" -> "zen, tea", "mentor" -> dude, "retired" -> "true", "born" -> "1970-01-01T00:00:02Z",
      "quotes" -> "be, be", "pupils" -> List(dude).asJava, "lineage" -> List(dude, guru).asJava, "traits" -> "calm: yes")
      .foreach { case (k, v) => guru.setProperty(k, v) }
    assertEquals(Set("zen", "tea").asJava, guru.getProperty[java.util.Set[String]]("skills"))
    assertEquals("dude", guru.getProperty[ConfigurationItem]("mentor").getName)
    // quotes keeps both "be" entries, so it holds a list, while skills collapses into a set. The
    // boolean and the date are converted from strings as for field properties.
    assertEquals((true, new Date(2000), List("be", "be").asJava), (guru.getProperty[Boolean]("retired"), guru.getProperty[Date]("born"), guru.getProperty[AnyRef]("quotes")))
    // pupils was given a list but comes back as a set, and traits was parsed from "calm: yes" into
    // a map.
    assertEquals((Set(dude).asJava, List(dude, guru).asJava, Map("calm" -> "yes").asJava),
      (guru.getProperty[AnyRef]("pupils"), guru.getProperty[AnyRef]("lineage"), guru.getProperty[AnyRef]("traits")))
    // mood is refused when it is set, because SAD is not an allowed value. The rule violations
    // below are only reported by validation.
    assertThrows(classOf[IllegalArgumentException], () => guru.setProperty("mood", "SAD"))

    guru.setProperty("nickname", "Zen1")
    guru.setProperty("age", 200)
    guru.setProperty("awake", "maybe")
    // The setters above accept these values; validation then reports the lower-case pattern, the
    // range 0 through 150, and the boolean-or-placeholder type.
    assertEquals(Map("nickname" -> "Nickname [Zen1] must be lower case letters", "age" -> "Value [200] is not in the range 0 through 150",
      "awake" -> "This value is not valid. The expected type is boolean or placeholder."), messages(guru))
  }

  @Test def rebootAppliesTheTypeDefaultsOfTheGlobalContextToSubtypes(): Unit = {
    val defaults = java.io.File.createTempFile("type-defaults", ".properties")
    // The default set on it.Dude must reach its subtype it.Guru, and the it.Nobody entry must not
    // stop the reboot.
    java.nio.file.Files.write(defaults.toPath, "it.Dude.age=40\nit.Nobody.age=1\n".getBytes)
    try {
      LocalBooter.reboot(defaults, new GlobalContextManager)
      assertEquals(40, DescriptorRegistry.getDescriptor("it.Guru").newInstance[OldDude]("g").getProperty[Integer]("age"))
    } finally LocalBooter.reboot(null, new GlobalContextManager)
    assertEquals(30, DescriptorRegistry.getDescriptor("it.Guru").newInstance[OldDude]("g").getProperty[Integer]("age"))
  }
}
