package com.torrotro.deployit.cli

import java.net.InetSocketAddress
import javax.servlet.{Filter, FilterChain, ServletRequest, ServletResponse}
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import org.eclipse.jetty.server.{ServerConnector, Server => Jetty}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.junit.jupiter.api.{AfterAll, BeforeAll}
import org.springframework.web.servlet.DispatcherServlet

/** The server's web context (security filter chain and REST dispatcher, behind the licence filter) served on a local port, for the CLI in a JVM of its own. */
abstract class CliWebContextTest(database: String) extends WebContextTest(database) {
  private val jetty = new Jetty(new InetSocketAddress("127.0.0.1", 0))
  /**
   * Reads the port from the first connector, so it is only meaningful after jetty.start in serve.
   */
  protected def port: Int = jetty.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort

  @BeforeAll def serve(): Unit = {
    // Reuses the dispatcher already registered in the base class's server context rather than
    // creating a new one. The .get throws if that context has no DispatcherServlet.
    val dispatcher = server.getContextRoot.getServletHandler.getServlets.find(_.getServlet.isInstanceOf[DispatcherServlet]).get.getServlet
    val security = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean("springSecurityFilterChain", classOf[Filter])
    val ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS)
    ctx.addServlet(new ServletHolder(new HttpServlet {
      override def service(req: HttpServletRequest, resp: HttpServletResponse): Unit =
        security.doFilter(req, resp, new FilterChain { def doFilter(rq: ServletRequest, rs: ServletResponse): Unit = dispatcher.service(rq, rs) })
    }), "/deployit/*")
    jetty.setHandler(ctx)
    jetty.start()
  }

  @AfterAll def unserve(): Unit = jetty.stop()
}
