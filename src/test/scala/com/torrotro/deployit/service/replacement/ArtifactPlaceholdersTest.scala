/*
 * Follows artifact placeholders from scan to replaced file. MustachePlaceholderScanner records the
 * {{...}} keys of an artifact. Dictionaries filters several dictionaries by application and
 * consolidates them into one lookup. MustachePlaceholderReplacer reports keys that have no value.
 * DerivedArtifactEnricher writes a copy of the file with the deployed's values, and
 * DerivedArtifactFile gives the same content, created only when it is first read.
 */
package com.torrotro.deployit.service.replacement

import java.nio.file.{Files, Path}

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.engine.replacer.Placeholders
import com.torrotro.deployit.io.DerivedArtifactFile
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.{Application, Dictionary}
import com.torrotro.deployit.test.ci.{DeployedDummyFileArtifact, DummyFileArtifact}
import com.torrotro.overthere.local.LocalFile
import com.torrotro.xldeploy.packager.io.StreamerFactory
import com.torrotro.xldeploy.packager.placeholders.DerivedArtifactEnricher
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

object ArtifactPlaceholdersTest {
  @BeforeAll def boot(): Unit = LocalBooter.boot()
}

class ArtifactPlaceholdersTest {
  @TempDir var dir: Path = _

  /**
   * Builds a Dictionary from key/value pairs; with a repeated key, toMap keeps the last pair.
   */
  private def dictionary(id: String, entries: (String, String)*): Dictionary = {
    val d = DescriptorRegistry.getDescriptor("udm.Dictionary").newInstance[Dictionary](id)
    d.setEntries(entries.toMap.asJava)
    d
  }

  @Test def replacesArtifactPlaceholdersFromDictionariesAndReportsMissingOnes(): Unit = {
    val file = Files.writeString(Files.createDirectories(dir.resolve("work")).resolve("app.properties"),
      "url={{db.url}}\nuser={{user}}\nkeep={{other}}\n")
    val artifact = DescriptorRegistry.getDescriptor("test-ci.DummyFileArtifact").newInstance[DummyFileArtifact]("Applications/app/1.0/config")
    artifact.setFile(LocalFile.valueOf(file.toFile))
    Placeholders.scanPlaceholders(artifact, new MustachePlaceholderScanner)
    // Compared as sets, so the order in which the keys are found is not checked.
    assertEquals(Set("db.url", "user", "other"), artifact.getPlaceholders.asScala.toSet)

    // dictionaries restricted to another application are left out; the first dictionary wins; values refer to other entries
    val app = DescriptorRegistry.getDescriptor("udm.Application").newInstance[Application]("Applications/app")
    // d0 would answer user with nobody, but it is restricted to Applications/other, so
    // filterBy(app) removes it.
    val other = dictionary("Environments/d0", "user" -> "nobody")
    other.setProperty("restrictToApplications", Set(DescriptorRegistry.getDescriptor("udm.Application").newInstance[Application]("Applications/other")).asJava)
    // d1 and d2 both define user, and d1 comes first, so user resolves to scott; d1's db.url
    // refers to {{host}}, which only d2 defines, giving jdbc:{{host}}/db -> jdbc:db1/db.
    val dict = Dictionaries.of(List(other, dictionary("Environments/d1", "db.url" -> "jdbc:{{host}}/db", "user" -> "scott"),
      dictionary("Environments/d2", "user" -> "tiger", "host" -> "db1")).asJava).filterBy(app).consolidate()
    assertEquals("jdbc:db1/db", dict.get("db.url"))
    // Reports d1 as the source of user: not d2, which also has the key, and not the filtered-out
    // d0.
    assertEquals("Environments/d1", dict.resolveScannedPlaceholderDictionaryId("user"))
    // user resolves but other has no entry in any remaining dictionary, so the exception lists
    // only other.
    val missing = assertThrows(classOf[DictionaryValueException], () => new MustachePlaceholderReplacer(dict.getWrapped, false).replace("{{user}}@{{other}}"))
    assertEquals(Set("other"), missing.getMissingValues.asScala.toSet)

    val deployed = DescriptorRegistry.getDescriptor("test-ci.DeployedDummyFileArtifact").newInstance[DeployedDummyFileArtifact]("Infrastructure/jee/config")
    deployed.setDeployable(artifact)
    // other is mapped to IGNORE_PLACEHOLDER, so the enricher keeps {{other}} as text, as the
    // expected content below shows.
    deployed.setPlaceholders(Map("db.url" -> dict.get("db.url"), "user" -> dict.get("user"), "other" -> MustachePlaceholderReplacer.IGNORE_PLACEHOLDER).asJava)
    DerivedArtifactEnricher(deployed, StreamerFactory.defaultMappings).enrichArtifact()
    val derived = deployed.getFile.asInstanceOf[LocalFile].getFile.toPath
    // Enriching points the deployed at a new file, while the artifact's source file stays
    // untouched.
    assertNotEquals(file, derived)
    assertEquals("url=jdbc:db1/db\nuser=scott\nkeep={{other}}\n", Files.readString(derived))
    assertEquals("url={{db.url}}\nuser={{user}}\nkeep={{other}}\n", Files.readString(file))

    // the deployed's file as steps see it: made when first read
    val lazyFile = new DerivedArtifactFile(deployed)
    // The name comes from the artifact's file, and nothing is resolved before the first read.
    assertEquals(("app.properties", false), (lazyFile.getName, lazyFile.isResolved))
    assertEquals("url=jdbc:db1/db\nuser=scott\nkeep={{other}}\n", new String(lazyFile.getInputStream.readAllBytes, "UTF-8"))
    assertTrue(lazyFile.isResolved)
  }
}
