/*
 * Runs one JCR upgrade through the Upgrader against a throwaway Jackrabbit repository in a temp
 * folder. The test seeds three root nodes and records the repository as 5.0.0 through
 * JcrRepositoryVersionService. It then answers the upgrader's console confirmation with "yes".
 * Finally it checks that the recorded version became the running release and that the Blueprints
 * and Providers roots are gone.
 */
package com.torrotro.deployit.upgrade

import java.nio.file.Files

import com.torrotro.deployit.ServerConfiguration
import com.torrotro.deployit.core.upgrade.Deployit600ProvisioningUpgrader
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.xlplatform.upgrade.JcrRepositoryVersionService
import javax.jcr.Session
import org.apache.commons.io.FileUtils
import org.apache.jackrabbit.core.TransientRepository
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.context.support.GenericApplicationContext

/** On a JCR repository of 5.0.0, the 6.0 provisioning upgrade removes the empty provisioning roots in a saved session; the running version is recorded. */
class JcrUpgraderTest {
  @Test def runsAJcrUpgradeAndRecordsItsVersionInTheRepository(): Unit = {
    // Derby, Jackrabbit's default persistence, writes its log under target rather than into the
    // working directory.
    System.setProperty("derby.stream.error.file", "target/derby.log")
    val dir = Files.createTempDirectory("jcr").toFile
    // Jackrabbit's default configuration without its Lucene search index.
    val xml = scala.io.Source.fromInputStream(classOf[TransientRepository].getResourceAsStream("repository.xml")).mkString
    // (?s) lets the lazy .*? span line breaks, so each SearchIndex element is cut from its opening
    // tag to its own closing tag.
    Files.writeString(dir.toPath.resolve("repository.xml"), xml.replaceAll("(?s)<SearchIndex.*?</SearchIndex>", ""))
    val repository = new TransientRepository(dir)
    // TransientRepository starts on the first login and shuts down when its last session closes,
    // so this session keeps it running between the template's sessions until the finally block.
    val keep = repository.login(new javax.jcr.SimpleCredentials("admin", "admin".toCharArray))
    try {
      val config = new ServerConfiguration
      config.setAdminPassword("admin")
      val context = new GenericApplicationContext()
      val template = new JcrTemplate(repository, config)
      context.registerBean(classOf[JcrTemplate], () => template)
      context.refresh()
      val versions = new JcrRepositoryVersionService(template)
      // Blueprints and Providers are the empty roots that the final assertion expects to be gone;
      // the save makes them visible to the version service and the upgrader.
      template.execute { (s: Session) => Seq("$configuration", "Blueprints", "Providers").foreach(s.getRootNode.addNode); s.save() }
      versions.storeVersionOfComponent(Version.valueOf("deployit", "5.0.0"))

      val in = System.in
      // The upgrader reads its confirmation from System.in; the original stream is restored even
      // if the upgrade throws.
      System.setIn(new java.io.ByteArrayInputStream("yes\n".getBytes))
      try new Upgrader(context, versions).upgradeComponent("deployit", java.util.List.of(new Deployit600ProvisioningUpgrader))
      finally System.setIn(in)

      // The recorded version is the running release, not the 6.0.0 of the only upgrade applied.
      assertEquals(com.torrotro.deployit.ReleaseInfo.getReleaseInfo.getVersion, versions.readVersionOfComponent("deployit").getVersion)
      assertFalse(template.execute((s: Session) => s.nodeExists("/Blueprints") || s.nodeExists("/Providers")))
    } finally {
      // The session is closed before shutdown, and the folder is deleted last, once Jackrabbit has
      // released its files.
      keep.logout()
      repository.shutdown()
      FileUtils.deleteQuietly(dir)
    }
  }
}
