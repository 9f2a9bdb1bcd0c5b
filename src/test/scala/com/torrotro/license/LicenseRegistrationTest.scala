/*
 * Tests the licence gate of a web application with Spring's servlet mocks. A
 * LicenseValidationFilter and a LicenseRegistrationServlet share one MockServletContext. The root
 * application context of that servlet context holds a LicenseServiceImpl that reads a licence file
 * in a temp folder. The tests check that API paths stay closed with 402 while there is no valid
 * licence, and that the registration path passes. They also check that uploaded, pasted and trial
 * registrations are refused without writing the file.
 */
package com.torrotro.license

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.torrotro.license.service.LicenseServiceImpl
import com.torrotro.license.v1.{License => V1}
import javax.servlet.http.HttpServletResponse._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.mock.web._
import org.springframework.web.context.WebApplicationContext
import org.springframework.web.context.support.GenericWebApplicationContext

class LicenseRegistrationTest {

  /**
   * JUnit creates a new instance for each test, so each test gets its own empty folder and starts
   * with no licence file.
   */
  private val dir = Files.createTempDirectory("registration").toFile
  private val licenseFile = new File(dir, "deployit-license.lic")
  /**
   * A licence text in the expected layout, carrying a fixed signature value that does not verify
   * against the embedded key.
   */
  private val forged = s"${V1.LICENSE_V1_PREAMBLE}\nProduct: XL Deploy\nLicensed to: Test\nContact: t@example.com\n" +
    s"${String.format(V1.SIGNATURE_PREAMBLE, "SHA1withDSA")}\n302c0214${"11" * 20}0214${"22" * 20}${V1.SIGNATURE_ENDING}\n"

  private val servletContext = new MockServletContext()

  private val filter = {
    val ctx = new GenericWebApplicationContext(servletContext)
    ctx.getDefaultListableBeanFactory.registerSingleton("licenseService", new LicenseServiceImpl(licenseFile.getPath, "XL Deploy"))
    ctx.refresh()
    // The root context is stored in the shared servlet context before the filter's init, which
    // receives that same context.
    servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx)
    val f = new LicenseValidationFilter
    val config = new MockFilterConfig(servletContext)
    // An empty value, so this parameter exempts no path.
    config.addInitParameter("whiteListedPaths", "")
    f.init(config)
    f
  }

  private val servlet = {
    val s = new LicenseRegistrationServlet
    val config = new MockServletConfig(servletContext)
    Map("productName" -> "XL Deploy", "activationUrl" -> "https://vendor.example/trial", "licenseFile" -> licenseFile.getPath)
      .foreach { case (k, v) => config.addInitParameter(k, v) }
    s.init(config)
    s
  }

  /**
   * Returns the response status and whether the request reached the chain, which MockFilterChain
   * shows by keeping the request it was given.
   */
  private def filtered(servletPath: String, pathInfo: String, uri: String = null) = {
    val req = new MockHttpServletRequest("GET", Option(uri).getOrElse(servletPath + pathInfo))
    req.setServletPath(servletPath)
    req.setPathInfo(pathInfo)
    val resp = new MockHttpServletResponse
    val chain = new MockFilterChain
    filter.doFilter(req, resp, chain)
    (resp.getStatus, chain.getRequest != null)
  }

  private def post(pathInfo: String)(prepare: MockHttpServletRequest => Unit) = {
    // A null pathInfo posts to the servlet path itself.
    val req = new MockHttpServletRequest("POST", "/productregistration" + Option(pathInfo).getOrElse(""))
    req.setServletPath("/productregistration")
    req.setPathInfo(pathInfo)
    prepare(req)
    val resp = new MockHttpServletResponse
    servlet.service(req, resp)
    resp
  }

  @Test def withoutLicenseApiAnswersPaymentRequiredAndRegistrationPagePasses(): Unit = {
    assertEquals((SC_PAYMENT_REQUIRED, false), filtered("/deployit", "/repository/ci/Applications"))
    assertEquals((SC_OK, true), filtered("/productregistration", null))
    // The URI walks from the registration path into the API with "..", but the servlet path
    // decides, so the request is still refused.
    assertEquals((SC_PAYMENT_REQUIRED, false), filtered("/deployit", "/server/info", "/productregistration/../deployit/server/info"))
  }

  @Test def forgedLicenseFileKeepsApiClosed(): Unit = {
    Files.write(licenseFile.toPath, forged.getBytes(UTF_8))
    assertEquals((SC_PAYMENT_REQUIRED, false), filtered("/deployit", "/server/info"))
  }

  @Test def uploadedForgedLicenseIsRefusedAndNotInstalled(): Unit = {
    val resp = post(null) { req =>
      req.setContentType("multipart/form-data; boundary=x")
      req.addPart(new MockPart("licenseFile", forged.getBytes(UTF_8)))
    }
    assertEquals(SC_BAD_REQUEST, resp.getStatus)
    // The response body is passed as the assertion's failure message.
    assertTrue(resp.getContentAsString.contains("Signature could not be verified"), resp.getContentAsString)
    // The refused upload is never written to disk.
    assertFalse(licenseFile.exists)
    assertEquals((SC_PAYMENT_REQUIRED, false), filtered("/deployit", "/server/info"))
  }

  @Test def pastedTextThatIsNoLicenseIsRefused(): Unit = {
    // Plain text without the licence preamble is refused as a pasted licence.
    assertEquals(SC_BAD_REQUEST, post(null)(_.addParameter("license", "Product: XL Deploy")).getStatus)
    assertFalse(licenseFile.exists)
  }

  @Test def trialRequestIsRefused(): Unit = {
    val resp = post("/trial")(_.addParameter("email", "t@example.com"))
    // A trial request is refused with 403 and writes no file.
    assertEquals(SC_FORBIDDEN, resp.getStatus)
    assertFalse(licenseFile.exists)
  }
}
