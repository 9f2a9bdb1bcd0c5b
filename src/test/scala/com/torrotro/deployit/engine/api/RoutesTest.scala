/*
 * Registers dynamic proxies of the service interfaces side by side in one RESTEasy mock
 * dispatcher. It sends mock requests and checks which interface method each path reaches and with
 * which arguments. Every proxy handler records the method name and arguments in `called`. `call`
 * clears that field, dispatches the request, asserts a status below 300 and returns what was
 * recorded. A parameter converter lets Joda `DateTime` and `LocalDate` query parameters bind. The
 * second test uses a separate dispatcher holding only the 3.x proxy interfaces.
 */
package com.torrotro.deployit.engine.api

import java.lang.reflect.{InvocationHandler, Method, Proxy}

import com.torrotro.deployit.core.api.{EnvironmentService, InternalHistoryProxy, InternalSecurityProxy, PackageExportProxy, XlDeployConfigurationService}
import org.jboss.resteasy.mock.{MockDispatcherFactory, MockHttpRequest, MockHttpResponse}
import org.joda.time.{DateTime, LocalDate}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The service interfaces register in RESTEasy side by side, and requests reach the method meant. */
class RoutesTest {
  /**
   * Shared by every proxy and overwritten on each invocation; null means no method was reached.
   */
  private var called: (String, Seq[Any]) = _

  private val dispatcher = MockDispatcherFactory.createDispatcher()
  dispatcher.getProviderFactory.registerProviderInstance(new javax.ws.rs.ext.ParamConverterProvider {
    def getConverter[T](raw: Class[T], t: java.lang.reflect.Type, a: Array[java.lang.annotation.Annotation]): javax.ws.rs.ext.ParamConverter[T] =
      // Returning null for other types lets RESTEasy use its usual conversion, as JAX-RS defines
      // for a provider that cannot handle a type.
      if (raw != classOf[DateTime] && raw != classOf[LocalDate]) null
      else new javax.ws.rs.ext.ParamConverter[T] {
        // Parses ISO text into whichever of the two Joda types was asked for; the cast is needed
        // because `T` is erased.
        def fromString(s: String): T = (if (raw == classOf[DateTime]) DateTime.parse(s) else LocalDate.parse(s)).asInstanceOf[T]
        def toString(v: T): String = v.toString
      }
  })
  // All interfaces share one registry, so two of them claiming the same path would show up here as
  // a wrong method or a failed status.
  Seq(classOf[TaskService], classOf[TaskBlockService], classOf[DeploymentService], classOf[InspectionService], classOf[ControlService],
    classOf[PackageService], classOf[RoleService], classOf[MetadataService], classOf[XLDAsCodeService], classOf[SatelliteService],
    classOf[UserService], classOf[RepositoryService], classOf[InternalSecurityProxy], classOf[InternalHistoryProxy],
    classOf[PackageExportProxy], classOf[XlDeployConfigurationService], classOf[EnvironmentService]).foreach { i =>
    dispatcher.getRegistry.addSingletonResource(Proxy.newProxyInstance(getClass.getClassLoader, Array(i), new InvocationHandler {
      // `args` is null for methods without parameters, so it becomes an empty sequence; this lets
      // results compare equal to `Seq()`.
      def invoke(p: Any, m: Method, args: Array[AnyRef]): AnyRef = { called = (m.getName, Option(args).map(_.toSeq).getOrElse(Nil)); null }
    }))
  }

  private def call(request: MockHttpRequest): (String, Seq[Any]) = {
    // Cleared first, so a request that reaches no method returns null instead of the previous
    // request's call.
    called = null
    val response = new MockHttpResponse
    dispatcher.invoke(request, response)
    assertTrue(response.getStatus < 300, s"${request.getUri.getPath} answered ${response.getStatus}")
    called
  }

  @Test def requestsReachTheirMethods(): Unit = {
    assertEquals(("read", Seq("Applications/dir/app")), call(MockHttpRequest.get("/repository/ci/Applications/dir/app")))
    assertEquals(("exists", Seq("Environments/env")), call(MockHttpRequest.get("/repository/exists/Environments/env")))
    assertEquals("getMyCurrentTasks", call(MockHttpRequest.get("/task/current"))._1)
    assertEquals(("getTask", Seq("t1")), call(MockHttpRequest.get("/task/t1")))
    assertEquals(("export", Seq(new LocalDate(2020, 1, 1), new LocalDate(2020, 2, 1))),
      call(MockHttpRequest.get("/task/export?begindate=2020-01-01&enddate=2020-02-01")))
    assertEquals(("getBlock", Seq("t1", "0_1")), call(MockHttpRequest.get("/tasks/v2/t1/block/0_1")))
    assertEquals(("rollback", Seq("t1")), call(MockHttpRequest.post("/deployment/rollback/t1")))
    // The optional query parameter is absent, so the second argument arrives as null.
    assertEquals(("countHosts", Seq("Infrastructure/sat", null)), call(MockHttpRequest.get("/satellite/hosts/count/Infrastructure/sat")))
    assertEquals(("readRevisions", Seq("Applications/app")), call(MockHttpRequest.get("/internal/history/revisions/Applications/app")))
    // The path puts the revision before the id, but the arguments come in method order: id first,
    // then "1.0".
    assertEquals(("readRevision", Seq("Applications/app", "1.0")), call(MockHttpRequest.get("/internal/history/revision/1.0/Applications/app")))
    assertEquals("getProperties", call(MockHttpRequest.get("/internal/configuration/properties"))._1)
  }

  @Test def threeXProxiesRegisterAsTheirOwnGeneration(): Unit = {
    import com.torrotro.deployit.core.api._
    val d = MockDispatcherFactory.createDispatcher()
    Seq(classOf[DeploymentProxy], classOf[RepositoryProxy], classOf[TaskProxy], classOf[ReferenceDataProxy], classOf[UserProxy]).foreach { i =>
      d.getRegistry.addSingletonResource(Proxy.newProxyInstance(getClass.getClassLoader, Array(i), new InvocationHandler {
        // Answers with an OK response, so the status asserted below is 200.
        def invoke(p: Any, m: Method, args: Array[AnyRef]): AnyRef = { called = (m.getName, args.toSeq); javax.ws.rs.core.Response.ok().build() }
      }))
    }
    val response = new MockHttpResponse
    d.invoke(MockHttpRequest.post("/task/t1/move/3/1"), response)
    assertEquals(200, response.getStatus)
    // The path segments "3" and "1" arrive as integers after the task id.
    assertEquals(("moveStep", Seq("t1", 3, 1)), called)
  }
}
