package com.torrotro.deployit

import java.io.File
import java.net.ServerSocket
import java.util.Base64
import javax.servlet.{Filter, Servlet}

import com.torrotro.deployit.engine.tasker.{IEngine, Task}
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import nl.javadude.scannit.{Configuration => ScanConfig, Scannit}
import nl.javadude.scannit.scanner.{MethodAnnotationScanner, TypeAnnotationScanner}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{AfterAll, BeforeAll, TestInstance}
import org.springframework.mock.web.{MockFilterChain, MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.web.servlet.DispatcherServlet

/**
 * The server started on a free port with its repository in an in-memory Derby database of the given name; requests go (as the admin unless
 * they say otherwise) through the security filter chain to the REST dispatcher (behind the licence filter).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class WebContextTest(database: String) {
  protected var server: Server = _

  @BeforeAll def start(): Unit = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    System.setProperty("xl.repository.database.db-url", s"jdbc:derby:memory:$database;create=true")
    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)
    // the server's class scanner, as in a JVM of its own (a test before may have booted a narrower one, which the server would keep)
    Scannit.boot(ScanConfig.config().`with`(new TypeAnnotationScanner, new MethodAnnotationScanner).scan("com.torrotro"), true)
    val config = new ServerConfiguration
    config.setHttpPort({ val s = new ServerSocket(0); try s.getLocalPort finally s.close() })
    config.setAdminPassword("s3cret")
    server = new Server("test server", config, ServerLaunchOptions.parseCommandLine(Array()))
    server.getContextRoot.getServer.start()
  }

  @AfterAll def stop(): Unit = {
    server.getContextRoot.getServer.stop()
    FileUtils.deleteDirectory(new File("work"))
  }

  /** What a request accepts (and sends its body as) unless it says otherwise. */
  protected def accepts: String = "application/json"

  protected def bean[T](c: Class[T]): T = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(c)

  /** Starts the task over REST, does what is asked while it runs and waits until it has run (or 30 s have passed); the task as the engine then holds it. */
  protected def runTask(id: String, tasks: String = "/tasks/v2", whileRunning: Task => Unit = _ => ()): Task = {
    assertEquals(204, call("POST", s"$tasks/$id/start").getStatus)
    val engine = bean(classOf[IEngine])
    whileRunning(engine.retrieve(id))
    val end = System.currentTimeMillis() + 30000
    while (!engine.retrieve(id).getState.isPassiveAfterExecuting && System.currentTimeMillis() < end) Thread.sleep(20)
    engine.retrieve(id)
  }

  /** The query of the path goes as query string and as parameters; a body goes in the type it accepts unless another is given. */
  protected def call(method: String, path: String, body: String = null, accept: String = accepts, user: String = "admin:s3cret", contentType: String = null): MockHttpServletResponse = {
    val dispatcher = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[DispatcherServlet]).get.getServlet
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    val (pathInfo, query) = path.span(_ != '?')
    val request = new MockHttpServletRequest(server.getContextRoot.getServletContext, method, "/deployit" + pathInfo)
    if (query.nonEmpty) request.setQueryString(query.tail)
    query.drop(1).split('&').filter(_.nonEmpty).foreach { p => val (k, v) = p.span(_ != '='); request.addParameter(k, v.drop(1)) }
    if (body != null) { request.setContentType(Option(contentType).getOrElse(accept)); request.setContent(body.getBytes) }
    request.setServletPath("/deployit")
    request.setPathInfo(pathInfo)
    request.addHeader("Accept", accept)
    request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString(user.getBytes))
    val response = new MockHttpServletResponse
    new MockFilterChain(dispatcher: Servlet, security).doFilter(request, response)
    response
  }
}
