/*
 * Runs Cli.main in the test's own JVM against a small Jetty server that authenticates like the
 * server. It uses Spring Security basic authentication with one in-memory admin, a filter that
 * clears the security context after each request, and a servlet that answers a few paths. Each
 * test starts a fresh server on a free port; one test restarts it with the licence filter in
 * front. The tests check the messages Cli raises as IllegalStateException, a script run with the
 * client objects bound and an argument passed through, and the interactive interpreter.
 */
package com.torrotro.deployit.cli

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PrintStream}
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.EnumSet
import javax.servlet._
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import com.torrotro.license.LicenseValidationFilter
import jline.console.ConsoleReader
import com.torrotro.license.service.{LicenseService, LicenseServiceImpl}
import java.util.function.Supplier
import org.springframework.web.context.WebApplicationContext
import org.springframework.web.context.support.GenericWebApplicationContext
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{FilterHolder, ServletContextHandler, ServletHolder}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import org.springframework.security.authentication.{InsufficientAuthenticationException, ProviderManager}
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.User
import org.springframework.security.provisioning.InMemoryUserDetailsManager
import org.springframework.security.web.authentication.www.{BasicAuthenticationEntryPoint, BasicAuthenticationFilter}

/** Cli.main against a local HTTP server that authenticates like the server: basic auth, 401 on wrong credentials. */
class CliTest {
  private var server: Server = _
  /**
   * The server binds port 0, so the real port is read from its first connector once it has
   * started.
   */
  private def port = server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort

  @BeforeEach def startServer(): Unit = startServer(licensed = true)

  private def startServer(licensed: Boolean): Unit = {
    // Sets jline's terminal to none for the console the CLI creates.
    System.setProperty("jline.terminal", "none")
    val provider = new DaoAuthenticationProvider()
    // The {noop} prefix marks the password as stored unencoded, for the provider's default
    // delegating password encoder.
    provider.setUserDetailsService(new InMemoryUserDetailsManager(User.withUsername("admin").password("{noop}secret").roles("ADMIN").build()))
    val entryPoint = new BasicAuthenticationEntryPoint()
    entryPoint.setRealmName("Deployit")
    val ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS)
    ctx.setContextPath("/deployit")
    if (!licensed) { // the server's licence filter, with the licence service over a licence file that is not there
      // The licence service is registered in a web application context stored under the root
      // context attribute of this servlet context.
      val wac = new GenericWebApplicationContext()
      wac.registerBean(classOf[LicenseService], new Supplier[LicenseService] { def get = new LicenseServiceImpl("no-such-licence.lic", "Deployit") })
      wac.refresh()
      ctx.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac)
      ctx.addFilter(classOf[LicenseValidationFilter], "/*", EnumSet.of(DispatcherType.REQUEST))
    }
    // Clears the security context after every request, so an authentication cannot carry over to
    // the next request on the same thread. It is added before the basic filter, so it wraps it.
    ctx.addFilter(new FilterHolder(new Filter {
      def doFilter(req: ServletRequest, resp: ServletResponse, chain: FilterChain): Unit =
        try chain.doFilter(req, resp) finally SecurityContextHolder.clearContext()
    }), "/*", EnumSet.of(DispatcherType.REQUEST))
    ctx.addFilter(new FilterHolder(new BasicAuthenticationFilter(new ProviderManager(provider), entryPoint)), "/*", EnumSet.of(DispatcherType.REQUEST))
    ctx.addServlet(new ServletHolder(new HttpServlet {
      override def service(req: HttpServletRequest, resp: HttpServletResponse): Unit =
        // Requests without an authentication get the entry point's 401 answer with a Basic
        // challenge for the realm. The remaining branches answer /metadata/type with an empty JSON
        // list and /package/import with a 500 and a message, and return server-info XML for every
        // other path.
        if (SecurityContextHolder.getContext.getAuthentication == null) entryPoint.commence(req, resp, new InsufficientAuthenticationException("login"))
        else if (req.getPathInfo == "/metadata/type") { resp.setContentType("application/json"); resp.getWriter.write("[]") }
        else if (req.getPathInfo == "/package/import") { resp.setStatus(500); resp.getWriter.write("Importable packages are not readable") }
        else { resp.setContentType("text/xml"); resp.getWriter.write("<server-info/>") }
    }), "/*")
    server = new Server(new InetSocketAddress("127.0.0.1", 0))
    server.setHandler(ctx)
    server.start()
  }

  @AfterEach def stopServer(): Unit = server.stop()

  /**
   * Runs main with host, port and -q plus the given arguments, and requires it to end in
   * IllegalStateException. It returns the exception so the caller can check its message.
   */
  private def cli(args: String*): Exception =
    assertThrows(classOf[IllegalStateException], () => Cli.main(Array("-host", "127.0.0.1", "-port", port.toString, "-q") ++ args))

  @Test def wrongCredentialsEndWithTheCliMessage(): Unit =
    assertEquals("You were not authenticated correctly, did you use the correct credentials?", cli("-username", "admin", "-password", "wrong").getMessage)

  @Test def noServerEndsWithTheCliMessage(): Unit = {
    // The port is read while the connector is still open; after the stop there is nothing
    // listening on it.
    val p = port
    server.stop()
    assertEquals(s"Could not contact the server at http://127.0.0.1:$p/deployit",
      assertThrows(classOf[IllegalStateException], () => Cli.main(Array("-host", "127.0.0.1", "-port", p.toString, "-username", "admin", "-password", "secret"))).getMessage)
  }

  @Test def serverWithoutLicenceIsReportedWithItsStatus(): Unit = {
    server.stop()
    startServer(licensed = false)
    // With no licence file, the licence filter answers before authentication, and the CLI reports
    // that status.
    assertEquals(s"Could contact the server at http://127.0.0.1:$port/deployit but received an HTTP error code, 402",
      cli("-username", "admin", "-password", "secret").getMessage)
  }

  @Test def scriptFileRunsWithTheCliObjectsBound(): Unit = {
    val script = Files.createTempFile("cli", ".py")
    Files.write(script, Seq(
      "print type(repository).__name__, type(deployit).__name__, type(deployment).__name__, type(security).__name__",
      "security.logout()",
      "from java.lang import IllegalStateException",
      "try:",
      "    security.login('admin', 'wrong')",
      "except IllegalStateException, e:",
      "    print e.getMessage()",
      "security.login('admin', 'secret')",
      "print 'logged in'",
      "from com.torrotro.deployit.booter.remote.resteasy import DeployitClientException",
      "try:",
      "    deployit.listImportablePackages()",
      "except DeployitClientException, e:",
      "    print e.getHttpStatusCode(), e.getMessage()",
      "import sys",
      "print 'argument', sys.argv[1]").mkString("\n").getBytes)
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    // Captures the script's output by swapping System.out; the finally restores it even if main
    // throws.
    System.setOut(new PrintStream(out, true))
    // "--" passes "-one" to the script as sys.argv[1] even though it begins with a dash.
    try Cli.main(Array("-host", "127.0.0.1", "-port", port.toString, "-q", "-username", "admin", "-password", "secret", "-f", script.toString, "--", "-one"))
    finally System.setOut(stdout)
    val printed = out.toString
    assertTrue(printed.contains("RepositoryClient DeployitClient DeploymentClient SecurityClient"), printed)
    val refused = printed.indexOf("You're not authorized with these credentials. (admin)")
    // The failed login is caught inside the script as IllegalStateException, and a later login
    // with the right password still succeeds.
    assertTrue(refused >= 0 && printed.indexOf("logged in", refused) > refused, printed)
    assertTrue(printed.contains("argument -one"), printed)
    // The client exception carries the 500 status and the response body as its message.
    assertTrue(printed.contains("500 Importable packages are not readable"), printed)
  }

  @Test def replRunsAStatementThatStartsWithExit(): Unit = {
    // Sets a fresh Authentication on Cli, because the interpreter is built directly instead of
    // through main.
    Cli.setAuthentication(new Cli.Authentication())
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(out, true))
    // The input assigns exitCode, prints it and then exits. The printed 42 shows that a statement
    // beginning with "exit" runs as code and does not end the session.
    try new Interpreter(new ConsoleReader(new ByteArrayInputStream("exitCode = 6 * 7\nprint exitCode\nexit\n".getBytes), new ByteArrayOutputStream()),
      new ScriptEngineBuilder, CliOptions.parse("-q")).interpret()
    finally System.setOut(stdout)
    assertTrue(out.toString.contains("42"), out.toString)
  }
}
