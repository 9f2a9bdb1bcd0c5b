/*
 * Imports a DAR through ImporterServiceImpl on a Derby SQL context, catching the CreateCisCommand
 * it publishes on the event bus. Checks the CIs it carries, their scanned placeholders and the
 * importing user. Then stores them and checks that importing the same version again is refused.
 * Last, exports a version without artifacts and reads its manifest back, and checks that an
 * application id cannot be exported.
 */
package com.torrotro.deployit.service.importer

import java.io.File
import java.nio.file.{Files, Path}

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.engine.spi.command.CreateCisCommand
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.packager.DarPackager
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.{Application, DeploymentPackage}
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.security.permission.PermissionHandler.Binding
import com.torrotro.deployit.security.sql.{CiResolver, SqlPermissionService, SqlRoleService}
import com.torrotro.deployit.server.api.importer.ImportSource
import com.torrotro.deployit.service.validation.Validator
import com.torrotro.deployit.service.version.exporter.ExporterService
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.overthere.local.LocalFile
import nl.javadude.t2bus.Subscribe
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeAll, Test}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

object ImporterServiceImplTest {
  /**
   * Runs once, before the lazy context is built: types are booted and a global Scannit scans the
   * importer package for subtypes.
   */
  @BeforeAll def boot(): Unit = {
    LocalBooter.boot()
    nl.javadude.scannit.Scannit.boot(nl.javadude.scannit.Configuration.config().scan("com.torrotro.deployit.service.importer")
      .`with`(new nl.javadude.scannit.scanner.SubTypeScanner))
  }
}

class ImporterServiceImplTest {
  @TempDir var dir: Path = _

  /**
   * Built on first use, with the repository, security, validation, importer and exporter beans on
   * the "importer" Derby database.
   */
  private lazy val context = MainDatabase.context(MainDatabase.derby("importer"), classOf[SqlCiRepository], classOf[CiHistoryRepository],
    classOf[SqlRepositoryService], classOf[CiResolver], classOf[SqlPermissionService], classOf[SqlRoleService], classOf[Binding],
    classOf[Validator], classOf[ImporterServiceImpl], classOf[ExporterService])

  /**
   * Builds version shop/version with one config artifact whose file holds port and host
   * placeholders, and packs it as a DAR in the temp dir. Each call rewrites app.properties there.
   */
  private def dar(version: String): File = {
    val pkg = DescriptorRegistry.getDescriptor("udm.DeploymentPackage").newInstance[DeploymentPackage](s"Applications/shop/$version")
    pkg.setApplication(DescriptorRegistry.getDescriptor("udm.Application").newInstance[Application]("Applications/shop"))
    val artifact = DescriptorRegistry.getDescriptor("test-ci.DummyFileArtifact").newInstance[DummyFileArtifact](s"Applications/shop/$version/config")
    artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve("app.properties"), "port={{port}}\nhost={{host}}\n").toFile))
    pkg.addDeployable(artifact)
    new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, dir.toString).getFile
  }

  @Test def importsAPackageWithItsScannedPlaceholdersAndRefusesItTwice(): Unit = {
    SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, java.util.List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))))
    val importer = context.getBean(classOf[ImporterService])
    val created = new java.util.ArrayList[CreateCisCommand]
    // Collects every published command. The importer's CIs reach the repository only when the test
    // stores them.
    val listener = new Object { @Subscribe def on(command: CreateCisCommand): Unit = created.add(command) }
    EventBusHolder.register(listener)
    try {
      val file = dar("1.0")
      // importPackage returns the id of the imported package.
      assertEquals("Applications/shop/1.0", importer.importPackage(new ImportSource { def getFile: File = file; def cleanUp(): Unit = () }))
      val cis = created.get(0).getCis.asScala.map(ci => ci.getId -> ci).toMap
      assertEquals(Set("Applications/shop", "Applications/shop/1.0", "Applications/shop/1.0/config"), cis.keySet)
      // The placeholders are scanned from the artifact's file during import.
      assertEquals(Set("port", "host"), cis("Applications/shop/1.0/config").asInstanceOf[DummyFileArtifact].getPlaceholders.asScala)
      // The command carries the name from the current authentication.
      assertEquals("admin", created.get(0).getUsername)

      // Storing the CIs is what lets the next import see that 1.0 already exists.
      context.getBean(classOf[com.torrotro.deployit.repository.RepositoryService]).create(created.get(0).getCis.asScala.toSeq: _*)
      val again = dar("1.0")
      // The same version again is refused with ImporterException.
      val e = assertThrows(classOf[ImporterException], () => importer.importPackage(new ImportSource { def getFile: File = again; def cleanUp(): Unit = () }))
      assertEquals("Already imported version 1.0 of application shop", e.getMessage)

      // the repository keeps no artifact content yet, so a version without artifacts goes out
      val v2 = DescriptorRegistry.getDescriptor("udm.DeploymentPackage").newInstance[DeploymentPackage]("Applications/shop/2.0")
      // Version 2.0 reuses the Application CI from the first import.
      v2.setApplication(cis("Applications/shop").asInstanceOf[Application])
      context.getBean(classOf[com.torrotro.deployit.repository.RepositoryService]).create(v2)
      // Exports the DAR into a new export directory under the temp dir.
      val exported = context.getBean(classOf[ExporterService]).exportDar("Applications/shop/2.0", new WorkDir(LocalFile.from(Files.createDirectory(dir.resolve("export")).toFile))).getFile
      val source = new ImportSource { def getFile: File = exported; def cleanUp(): Unit = () }
      // Reads only the exported DAR's manifest through preparePackage, without importing it.
      val reader = new XmlManifestDarImporter(null)
      val info = reader.preparePackage(source, new DefaultImportingContext)
      // The exported file is named from the application and version: shop and 2.0 give
      // shop-2.0.dar.
      assertEquals(("shop", "2.0", "shop-2.0.dar"), (info.getApplicationName, info.getApplicationVersion, exported.getName))
      // An application id, not a version id, is rejected with IllegalArgumentException.
      assertThrows(classOf[IllegalArgumentException], () => context.getBean(classOf[ExporterService]).exportDar("Applications/shop", null))
    } finally EventBusHolder.deregister(listener)
  }
}
