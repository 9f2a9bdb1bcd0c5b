/*
 * Builds a deployment package holding one file artifact and exports it through DarPackager with
 * the XML manifest writer into a temporary directory. It then reopens the archive as a zip file
 * and checks both the artifact's bytes and the manifest's root, dependency and deployable
 * elements. The companion boots the local descriptor registry once for the class, because every
 * `getDescriptor` lookup in the test depends on it.
 */
package com.torrotro.deployit.packager

import java.nio.file.{Files, Path}
import java.util.zip.ZipFile

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.{Application, DeploymentPackage}
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.overthere.local.LocalFile
import org.jdom2.input.SAXBuilder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.io.Source
import scala.jdk.CollectionConverters._

object DarPackagerTest {
  @BeforeAll def boot(): Unit = LocalBooter.boot()
}

class DarPackagerTest {
  @TempDir var dir: Path = _

  @Test def exportedPackageReadsBackWithManifestAndArtifactContent(): Unit = {
    val app = DescriptorRegistry.getDescriptor("udm.Application").newInstance[Application]("Applications/shop")
    val pkg = DescriptorRegistry.getDescriptor("udm.DeploymentPackage").newInstance[DeploymentPackage]("Applications/shop/1.0")
    pkg.setApplication(app)
    pkg.setApplicationDependencies(Map("billing" -> "[1.0,2.0)").asJava)
    val artifact = DescriptorRegistry.getDescriptor("test-ci.DummyFileArtifact").newInstance[DummyFileArtifact]("Applications/shop/1.0/config")
    artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.properties"), "port={{port}}\n").toFile))
    pkg.addDeployable(artifact)

    // `buildPackage` writes the archive into the test's temporary directory. Its name comes from
    // the application and the version, so "shop" and "1.0" give "shop-1.0.dar".
    val dar = new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, dir.toString).getFile
    assertEquals("shop-1.0.dar", dar.getName)
    val zip = new ZipFile(dar)
    try {
      // Reads a whole zip entry as UTF-8 text. An entry name that is not in the archive makes
      // `getEntry` return null, and the read then fails.
      def entry(name: String) = Source.fromInputStream(zip.getInputStream(zip.getEntry(name)), "UTF-8").mkString
      // The artifact is stored under a folder named after its CI, "config", followed by its file
      // name. Its content stays byte for byte, and the `{{port}}` text is kept as written.
      assertEquals("port={{port}}\n", entry("config/app.properties"))
      val root = new SAXBuilder().build(zip.getInputStream(zip.getEntry("deployit-manifest.xml"))).getRootElement
      assertEquals(("udm.DeploymentPackage", "shop", "1.0"), (root.getName, root.getAttributeValue("application"), root.getAttributeValue("version")))
      assertEquals("[1.0,2.0)", root.getChild("applicationDependencies").getChild("entry").getText)
      val ci = root.getChild("deployables").getChild("test-ci.DummyFileArtifact")
      assertEquals(("config", "config/app.properties"), (ci.getAttributeValue("name"), ci.getAttributeValue("file")))
      // The content holds `{{port}}`, yet the manifest entry for this artifact is expected to
      // carry no placeholders element.
      assertNull(ci.getChild("placeholders"))
    } finally zip.close()
  }
}
