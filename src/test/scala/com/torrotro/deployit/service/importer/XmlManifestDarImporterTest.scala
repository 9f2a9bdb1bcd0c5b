/*
 * Builds a deployment package with one file artifact, packs it into a DAR with ManifestXmlWriter,
 * and drives XmlManifestDarImporter through canHandle, list, preparePackage, importEntities and
 * cleanUp in that order. The anonymous ImportingContext keeps its attributes in one HashMap that
 * all three later calls share. The test checks that the name, version and root come back from the
 * manifest, that the artifact's content returns unchanged, and that cleanUp deletes the imported
 * file.
 */
package com.torrotro.deployit.service.importer

import java.io.File
import java.nio.file.{Files, Path}

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.packager.DarPackager
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.{Application, DeploymentPackage}
import com.torrotro.deployit.server.api.importer.{ImportSource, ImportingContext}
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.overthere.local.LocalFile
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

/**
 * Boots the local type system once, so the descriptors looked up by type name below exist; it sits
 * in the companion object so JUnit sees a static method.
 */
object XmlManifestDarImporterTest {
  @BeforeAll def boot(): Unit = LocalBooter.boot()
}

class XmlManifestDarImporterTest {
  @TempDir var dir: Path = _

  @Test def importsTheVersionAndArtifactsOfAnExportedDar(): Unit = {
    val pkg = DescriptorRegistry.getDescriptor("udm.DeploymentPackage").newInstance[DeploymentPackage]("Applications/shop/1.0")
    pkg.setApplication(DescriptorRegistry.getDescriptor("udm.Application").newInstance[Application]("Applications/shop"))
    val artifact = DescriptorRegistry.getDescriptor("test-ci.DummyFileArtifact").newInstance[DummyFileArtifact]("Applications/shop/1.0/config")
    artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.properties"), "port={{port}}\n").toFile))
    pkg.addDeployable(artifact)
    val dar = new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, dir.toString).getFile

    val importer = new XmlManifestDarImporter(null)
    // cleanUp does nothing here, so the DAR stays in the temporary directory.
    val source = new ImportSource { def getFile: File = dar; def cleanUp(): Unit = () }
    val attributes = new java.util.HashMap[String, AnyRef]
    val context = new ImportingContext {
      def getAttribute[T](name: String): T = attributes.get(name).asInstanceOf[T]
      def setAttribute(name: String, value: AnyRef): Unit = attributes.put(name, value)
    }
    assertTrue(importer.canHandle(source))
    // The directory also holds app.properties, so this checks that only the DAR is listed.
    assertEquals(List(dar.getName), importer.list(dar.getParentFile).asScala.toList)
    val info = importer.preparePackage(source, context)
    assertEquals(("shop", "1.0", "Applications"), (info.getApplicationName, info.getApplicationVersion, info.getApplicationRoot))
    val imported = importer.importEntities(info, context)
    assertEquals("Applications/shop/1.0", imported.getVersion.getId)
    val config = imported.getVersion.getDeployables.asScala.head.asInstanceOf[DummyFileArtifact]
    assertEquals("Applications/shop/1.0/config", config.getId)
    val file = config.getFile.asInstanceOf[LocalFile].getFile
    // The {{port}} placeholder is still present, so importing does not replace placeholders.
    assertEquals("port={{port}}\n", Files.readString(file.toPath))
    importer.cleanUp(info, context)
    // The file found through the imported artifact is gone once cleanUp has run.
    assertFalse(file.exists())
  }
}
