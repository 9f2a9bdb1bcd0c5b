/*
 * Writes a topology XML file, loads it with ItestTopology, and checks the parsed enable flag,
 * tags, items, target matching and placeholder handling. Registering an IP fills the ${t1}
 * reference in a target property, and replacePlaceholders fills ${port} from the placeholders
 * section.
 */
package com.torrotro.deployit.test.support

import java.nio.file.Files

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.Type
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ItestTopologyTest {

  @Test def loadsTopologyCisTargetsAndPlaceholders(): Unit = {
    LocalBooter.boot()
    val file = Files.createTempFile("topology", ".xml")
    // The tags are written as "web, db" with a space, and the assertion below expects them trimmed
    // into two elements.
    Files.writeString(file,
      """<itests><topology id="t1" tags="web, db" enableByDefault="true">
        |  <configurationItems>
        |    <it.Computer id="Infrastructure/pc"/>
        |    <it.Dude id="Applications/dude"><nickname>neo</nickname><age>42</age></it.Dude>
        |  </configurationItems>
        |  <targets><it.Computer id="Infrastructure/pc"><applicationUrl>http://${t1}:8080/</applicationUrl></it.Computer></targets>
        |  <placeholders><port>8080</port></placeholders>
        |</topology></itests>""".stripMargin)
    val topology = ItestTopology.load(file.toFile).get("t1")
    assertTrue(topology.isEnabledByDefault)
    assertEquals(Set("web", "db"), topology.getTags.asScala)
    // Asked for it.Abacus, the lookup returns the it.Computer target.
    assertEquals("Infrastructure/pc", topology.findFirstMatchingTarget(Type.valueOf("it.Abacus")).getId)
    // The age written as the text 42 is read back as an Integer.
    assertEquals(42, topology.getItems.get("Applications/dude").getProperty[Integer]("age"))
    // After this, ${t1} in the target's applicationUrl resolves to 10.0.0.1.
    topology.registerIp("10.0.0.1")
    assertEquals("http://10.0.0.1:8080/", topology.getTargetProperty("Infrastructure/pc", "applicationUrl"))
    assertEquals("port 8080", topology.replacePlaceholders("port ${port}"))
  }
}
