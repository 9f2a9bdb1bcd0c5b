/*
 * Feeds an in-memory zip with a custom extension to SourceArtifactEnricher, using a
 * StreamerFactory configured to read that extension as zip. It then checks the placeholders found
 * inside, the artifact's checksum and that no file was attached.
 */
package com.torrotro.xldeploy.packager

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.security.MessageDigest
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.xldeploy.packager.io.StreamerFactory
import com.typesafe.config.ConfigFactory
import org.apache.commons.codec.binary.Hex
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

object SourceArtifactEnricherTest {
  /**
   * Boots the local type system once, so that descriptors such as test-ci.DummyFileArtifact can be
   * resolved.
   */
  @BeforeAll def boot(): Unit = LocalBooter.boot()
}

class SourceArtifactEnricherTest {
  @Test def scansPlaceholdersInsideConfiguredArchivesAndSetsTheChecksum(): Unit = {
    val bytes = new ByteArrayOutputStream()
    val zip = new ZipOutputStream(bytes)
    // Two entries: a properties file holding one placeholder and a .bin entry holding another.
    Seq("conf/app.properties" -> "url={{db.url}}", "lib/app.bin" -> "{{not.text}}").foreach { case (name, text) =>
      zip.putNextEntry(new ZipEntry(name)); zip.write(text.getBytes("UTF-8")); zip.closeEntry()
    }
    zip.close()
    val artifact = DescriptorRegistry.getDescriptor("test-ci.DummyFileArtifact").newInstance[DummyFileArtifact]("Applications/app/1.0/bundle")
    // Maps the otherwise unknown cfgz extension to zip, so the archive is opened.
    val factory = StreamerFactory.forConfig(ConfigFactory.parseString("xl.xldeploy.placeholders.archive-extensions.cfgz = zip"))

    new SourceArtifactEnricher(factory).enrichArtifact(artifact, StreamFile("bundle.cfgz", new ByteArrayInputStream(bytes.toByteArray)))

    // Only db.url is found; the placeholder in the .bin entry is not reported.
    assertEquals(Set("db.url"), artifact.getPlaceholders.asScala.toSet)
    // The checksum is the SHA-1 hex of the whole archive's bytes, not of its entries.
    assertEquals(Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(bytes.toByteArray)), artifact.getChecksum)
    assertNull(artifact.getFile)
  }
}
