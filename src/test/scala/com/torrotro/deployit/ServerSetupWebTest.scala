/*
 * Runs two checks against a server that the WebContextTest base starts once for the class on its
 * own in-memory Derby database. One posts a multipart licence upload over real HTTP, and the other
 * reads connection-pool metrics from the platform MBean server around a REST call made through the
 * base class's call helper.
 */
package com.torrotro.deployit

import java.io.File
import java.lang.management.ManagementFactory
import java.net.{HttpURLConnection, URL}
import javax.management.ObjectName

import org.eclipse.jetty.server.ServerConnector
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import scala.io.Source

/** The server's licence upload on its real port, and its main data source's metrics over JMX. */
class ServerSetupWebTest extends WebContextTest("serversetupweb") {

  @Test def uploadedLicenceThatDoesNotVerifyIsRefusedByTheServlet(): Unit = {
    // The base class picks a free port only for the configuration, so the port actually bound is
    // read back from the first Jetty connector.
    val port = server.getContextRoot.getServer.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort
    val connection = new URL(s"http://localhost:$port/productregistration").openConnection.asInstanceOf[HttpURLConnection]
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b")
    connection.getOutputStream.write(("--b\r\nContent-Disposition: form-data; name=\"licenseFile\"; filename=\"deployit-license.lic\"\r\n" +
      "Content-Type: application/octet-stream\r\n\r\nproduct = XL Deploy\r\nlicensed to = nobody\r\n--b--\r\n").getBytes)
    // A body that is not a valid licence gets status 400. Its page is read from the error stream,
    // because getInputStream throws for any status of 400 or more.
    assertEquals(400, connection.getResponseCode)
    val page = Source.fromInputStream(connection.getErrorStream).mkString
    assertTrue(page.contains("<p>License refused: "), page)
    assertFalse(new File("conf/deployit-license.lic").exists)
  }

  @Test def mainDataSourceConnectionsAreReadOverJmx(): Unit = {
    val (jmx, name) = (ManagementFactory.getPlatformMBeanServer, new ObjectName("com.torrotro.deployit:type=Metrics"))
    // This is a def, so each use reads the counter again. A higher value after the REST call shows
    // the main pool handed out connections for it.
    def handedOut = jmx.getAttribute(name, "jdbc.Connection.Invocations.MainPool").asInstanceOf[Long]
    val before = handedOut
    assertEquals(200, call("GET", "/repository/ci/Applications").getStatus)
    assertTrue(handedOut > before)
    assertTrue(jmx.getAttribute(name, "jdbc.Pool.TotalConnections.MainPool").asInstanceOf[Long] > 0)
  }
}
