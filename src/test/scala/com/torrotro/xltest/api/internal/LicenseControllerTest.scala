/*
 * Starts a local HTTP server that plays the licence server, plus a RESTEasy mock dispatcher
 * holding a LicenseController. With no licence file, the info call reports OTHER_INVALID, and an
 * install request without an email is rejected with 400. A complete request makes the install
 * service fetch from the local server. Its unsigned answer fails to install, the registered mapper
 * turns the failure into a 503 JSON error, and no file is written.
 */
package com.torrotro.xltest.api.internal

import java.net.InetSocketAddress
import java.nio.file.Files

import com.sun.net.httpserver.HttpServer
import com.torrotro.license.service.LicenseServiceImpl
import com.torrotro.xltest.serialize.exceptionmappers.LicenseInstallationFailedExceptionMapper
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallServiceImpl
import org.jboss.resteasy.mock.{MockDispatcherFactory, MockHttpRequest, MockHttpResponse}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The licence REST API with no licence installed; the licence server answers with an unsigned licence. */
class LicenseControllerTest {
  @Test def reportsNoLicenceAndInstallsNoUnsignedOne(): Unit = {
    val file = Files.createTempDirectory("lic").resolve("xltestview.lic")
    val service = new LicenseServiceImpl(file.toString, "XL TestView")
    // Port 0 takes a free port, and the handler answers every path with the same unsigned licence
    // text.
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", ex => {
      val b = "Product: XL TestView\nLicensed to: Me\nExpires after: 2099-12-31\n".getBytes
      ex.sendResponseHeaders(200, b.length); ex.getResponseBody.write(b); ex.close()
    })
    server.start()
    val d = MockDispatcherFactory.createDispatcher()
    d.getRegistry.addSingletonResource(new LicenseController(
      new LicenseInstallServiceImpl(file.toString, service, s"http://localhost:${server.getAddress.getPort}/"), service, null))
    // Registers the mapper for installation failures, whose output the 503 checks below read.
    d.getProviderFactory.registerProviderInstance(new LicenseInstallationFailedExceptionMapper)
    // Every call asks for JSON and returns the filled mock response.
    def call(r: MockHttpRequest) = { val res = new MockHttpResponse; d.invoke(r.accept("application/json"), res); res }
    def post(form: String) = call(MockHttpRequest.post("/api/internal/license").contentType("application/json").content(form.getBytes))
    try {
      val info = call(MockHttpRequest.get("/api/internal/license"))
      assertEquals((200, """{"license":"OTHER_INVALID","licensedTo":null}"""), (info.getStatus, info.getContentAsString))
      assertEquals(400, post("""{"name":"Me","company":"Co"}""").getStatus)
      val refused = post("""{"name":"Me","company":"Co","email":"me@co"}""")
      assertEquals(503, refused.getStatus)
      val body = refused.getContentAsString // LicenseReader refused the unsigned answer
      assertTrue(body.contains("\"error_code\":\"license.installation.failed\"") && body.contains("could not be installed"), body)
      assertFalse(Files.exists(file))
      // The failed install leaves the reported licence state unchanged.
      assertTrue(call(MockHttpRequest.get("/api/internal/license")).getContentAsString.contains("OTHER_INVALID"))
    } finally server.stop(0)
  }
}
