/*
 * Checks DeployedArtifactPlaceholdersResolver on a deployed file. Each placeholder of the artifact
 * is filled from the consolidated dictionary first, then from the previous deployed's value, and
 * is otherwise set to an empty string. The artifact's file is then derived with those values put
 * in. The companion object boots the types once, so Type.valueOf can find the test CI types.
 */
package com.torrotro.deployit.service.deployment

import java.nio.file.{Files, Path}

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Dictionary}
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary
import com.torrotro.deployit.test.ci.{DummyFileArtifact, PlannedDeployedFile}
import com.torrotro.overthere.local.LocalFile
import com.torrotro.xldeploy.packager.SourceArtifactEnricher
import com.torrotro.xldeploy.packager.io.StreamerFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

object DeployedArtifactPlaceholdersResolverTest {
  @BeforeAll def boot(): Unit = LocalBooter.boot()
}

class DeployedArtifactPlaceholdersResolverTest {
  @TempDir var dir: Path = _

  /**
   * Builds a new CI of the named type with the given id through that type's descriptor.
   */
  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  @Test def fillsTheDeployedsPlaceholdersFromTheDictionaryThenThePreviousDeployedAndReplacesThemInTheFile(): Unit = {
    val enricher = new SourceArtifactEnricher(StreamerFactory.defaultMappings)
    val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/shop/1.0/config")
    artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.properties"), "port={{port}}\nhost={{host}}\nuser={{user}}\n").toFile))
    // The enricher has to run before the resolver, since the keys port, host and user that get
    // filled come from the artifact's file.
    enricher.enrichArtifact(artifact)
    val dictionary = ci[Dictionary]("udm.Dictionary", "Environments/dict")
    dictionary.setEntries(Map("port" -> "8080").asJava)
    // Each call makes a separate deployed on the same id and artifact, differing only in its
    // starting placeholders.
    def deployed(placeholders: Map[String, String]) = {
      val d = ci[PlannedDeployedFile]("test-ci.PlannedDeployedFile", "Infrastructure/jee/config")
      d.setDeployable(artifact)
      d.setPlaceholders(placeholders.asJava)
      d
    }
    // "host" is carried over from here. "gone" is not a placeholder of the artifact, so it is
    // dropped.
    val previous = deployed(Map("host" -> "old-host", "gone" -> "x"))
    val current = deployed(Map())
    new DeployedArtifactPlaceholdersResolver().resolvePlaceholders(current, previous, ConsolidatedDictionary.create(List(dictionary).asJava))

    // Trace: port comes from the dictionary (8080), host from the previous deployed (old-host),
    // user is in neither so it becomes "", and gone is absent.
    assertEquals(Map("port" -> "8080", "host" -> "old-host", "user" -> ""), current.getPlaceholders.asScala.toMap)
    // createDerivedFile writes a copy of the artifact's file with each {{key}} replaced by the
    // deployed's value.
    assertEquals("port=8080\nhost=old-host\nuser=\n", Files.readString(enricher.createDerivedFile(current).asInstanceOf[LocalFile].getFile.toPath))
  }
}
