/*
 * Tests the satellite and credential resources through the web context's REST calls. The CIs point
 * at a port where a remote-enabled Akka actor system listens. Its extensions actor answers
 * checksum requests with the current contents of the mutable extensions field, and whether an
 * actor named info exists decides what the server reports as available. The credential tests post
 * UsernamePasswordCredentials, with a trailing true or false path segment as the force flag, and
 * read them back through the repository resource. The json helper fails the test on any status of
 * 300 or more and returns the parsed body.
 */
package com.torrotro.deployit.core.rest.api

import java.net.ServerSocket

import akka.actor.{Actor, ActorSystem, PoisonPill, Props}
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.plugin.satellite.ExtensionsDelta
import com.torrotro.deployit.plugin.satellite.extension.FileSystemExtensionsLocator
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, Test}

import scala.jdk.CollectionConverters._

/** The satellite and credential resources over the server's REST path; the satellite is an actor system on this machine. */
class SatelliteCredentialResourcesTest extends WebContextTest("satellitecredentials") {
  /**
   * Binding to port 0 picks a free port, and the socket is closed again so that the actor system
   * can bind that same port.
   */
  private val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  /**
   * Artery remoting listens on localhost at that port, and all other settings fall back to the
   * loaded default configuration.
   */
  private val satellite = ActorSystem("satellite", ConfigFactory.parseString(
    s"akka { actor.provider = remote, remote.artery.canonical { hostname = localhost, port = $port } }").withFallback(ConfigFactory.load()))
  /**
   * The field is volatile because the test thread writes it while the actor's dispatcher thread
   * reads it.
   */
  @volatile private var extensions = ""
  // The name extensions gives the actor a fixed path on the satellite. It replies to every
  // ChecksumsRequest with whatever extensions holds at that moment.
  satellite.actorOf(Props(new Actor { def receive: Receive = { case ExtensionsDelta.ChecksumsRequest => sender() ! extensions } }), "extensions")

  /**
   * Terminates the actor system once the tests are done, so its remoting port is released.
   */
  @AfterAll def stopSatellite(): Unit = satellite.terminate()

  /**
   * A null body means the request is sent without one.
   */
  private def json(method: String, path: String, body: String = null): JsonNode = {
    val response = call(method, path, body)
    assertTrue(response.getStatus < 300, response.getContentAsString)
    new ObjectMapper().readTree(response.getContentAsString)
  }

  @Test def satelliteHostsAndInfo(): Unit = {
    // Three hosts name the satellite and alone names none, which is why the count below is 3.
    json("POST", "/repository/cis", s"""[{"id": "Infrastructure/sat", "type": "xl.Satellite", "address": "localhost", "protocolPort": $port},
      |{"id": "Infrastructure/web-1", "type": "overthere.LocalHost", "os": "UNIX", "satellite": "Infrastructure/sat"},
      |{"id": "Infrastructure/web-2", "type": "overthere.LocalHost", "os": "UNIX", "satellite": "Infrastructure/sat"},
      |{"id": "Infrastructure/db", "type": "overthere.LocalHost", "os": "UNIX", "satellite": "Infrastructure/sat"},
      |{"id": "Infrastructure/alone", "type": "overthere.LocalHost", "os": "UNIX"}]""".stripMargin)
    assertEquals("3", call("GET", "/satellite/hosts/count/Infrastructure/sat").getContentAsString)
    // The name filter ignores case here: WEB matches web-1 and web-2, giving 2.
    assertEquals("2", call("GET", "/satellite/hosts/count/Infrastructure/sat?name=WEB").getContentAsString)
    // Sorting by name in descending order with two results per page, page 1 holds web-2 then
    // web-1. X-Total-Count still reports all 3 hosts.
    val page = call("GET", "/satellite/hosts/Infrastructure/sat?order=name:desc&resultsPerPage=2&page=1")
    assertEquals("3", page.getHeader("X-Total-Count"))
    assertEquals(List("Infrastructure/web-2", "Infrastructure/web-1"), new ObjectMapper().readTree(page.getContentAsString).elements.asScala.map(_.get("id").asText).toList)

    // no info actor yet: not available
    assertEquals((false, "Infrastructure/sat"), { val i = json("GET", "/satellite/info/Infrastructure/sat"); (i.get("available").asBoolean, i.get("satelliteId").asText) })
    // Once an actor named info exists on the satellite, the server reports it as available.
    // Props.empty gives that actor no behaviour at all.
    val info = satellite.actorOf(Props.empty, "info")
    // One folder and checksum per line, copied from the server's own extension checksums, so the
    // lists match and pluginsSynced is true.
    extensions = FileSystemExtensionsLocator.checksums.map { case (folder, sum) => s"$folder $sum" }.mkString("\n")
    assertEquals((true, true), { val i = json("GET", "/satellite/info/Infrastructure/sat"); (i.get("available").asBoolean, i.get("pluginsSynced").asBoolean) })
    // An extra line that the server does not have makes the lists differ, so pluginsSynced turns
    // false while the satellite stays available.
    extensions += "\nhotfix/plugins 0123abcd"
    assertEquals((true, false), { val i = json("GET", "/satellite/info/Infrastructure/sat"); (i.get("available").asBoolean, i.get("pluginsSynced").asBoolean) })
    // Stops the info actor so that it does not outlive this test.
    info ! PoisonPill
    // a host is no satellite
    assertEquals(204, call("GET", "/satellite/info/Infrastructure/db").getStatus)
  }

  /**
   * With force false, a second default is refused with a 400 validation message. With force true,
   * the new credential is saved and defaultCi is cleared on the earlier one. PUT with force true
   * then updates the existing credential in place, for example changing its username to admin.
   */
  @Test def credentialsKeepOneDefault(): Unit = {
    // defaultCi is sent as a quoted string and read back as a boolean.
    def credential(id: String, username: String, default: Boolean) =
      s"""{"id": "Configuration/$id", "type": "credentials.UsernamePasswordCredentials", "username": "$username", "password": "pw-$username", "defaultCi": "$default"}"""
    assertEquals(204, call("POST", "/credential/ci/Configuration/deployer/false", credential("deployer", "deployer", default = true)).getStatus)
    val saved = json("GET", "/repository/ci/Configuration/deployer")
    assertEquals(("deployer", true), (saved.get("username").asText, saved.get("defaultCi").asBoolean))

    // a second default is refused unless forced, and forcing it demotes the first
    val refused = call("POST", "/credential/ci/Configuration/ops/false", credential("ops", "ops", default = true))
    assertEquals((400, "Validation failed: [Configuration/ops] defaultCi: Default Ci already exists."), (refused.getStatus, refused.getContentAsString))
    assertEquals(204, call("POST", "/credential/ci/Configuration/ops/true", credential("ops", "ops", default = true)).getStatus)
    assertEquals((false, true), (json("GET", "/repository/ci/Configuration/deployer").get("defaultCi").asBoolean, json("GET", "/repository/ci/Configuration/ops").get("defaultCi").asBoolean))
    assertEquals(204, call("PUT", "/credential/ci/Configuration/ops/true", credential("ops", "admin", default = true)).getStatus)
    assertEquals("admin", json("GET", "/repository/ci/Configuration/ops").get("username").asText)
  }

  /**
   * Saving a non-default credential with force true leaves main as the default. Clearing the
   * default flag on main itself is still accepted with 204.
   */
  @Test def forcingANonDefaultCredentialKeepsTheDefault(): Unit = {
    def credential(id: String, default: Boolean) =
      s"""{"id": "Configuration/$id", "type": "credentials.UsernamePasswordCredentials", "username": "$id", "password": "pw-$id", "defaultCi": "$default"}"""
    assertEquals(204, call("POST", "/credential/ci/Configuration/main/true", credential("main", default = true)).getStatus)
    assertEquals(204, call("POST", "/credential/ci/Configuration/spare/true", credential("spare", default = false)).getStatus)
    assertTrue(json("GET", "/repository/ci/Configuration/main").get("defaultCi").asBoolean)
    // no default is left for the other cases
    assertEquals(204, call("PUT", "/credential/ci/Configuration/main/true", credential("main", default = false)).getStatus)
  }
}
