/*
 * Calls the MCP tool specifications directly, without a server or transport. The companion object
 * boots the types, builds a Derby-backed SQL repository, and answers the engine services the tools
 * look up with reflective proxies over that repository and the type system. The specifications are
 * built from the toolsets the plugin adapter finds and are keyed by tool name; call runs a tool's
 * handler with a null exchange. The test checks the tool names and read-only hints. Under an
 * authentication set on the security context it then lists and reads CIs and a type descriptor and
 * checks the error codes. It makes one last call after the context is cleared.
 */
package com.torrotro.deployit.mcp

import java.lang.reflect.{InvocationHandler, Proxy}
import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.engine.api.{MetadataService, RepositoryService => EngineRepositoryService}
import com.torrotro.deployit.mcp.plugin.McpToolsetPluginAdapter
import com.torrotro.deployit.mcp.security.McpRequestSecurity
import com.torrotro.deployit.mcp.spi.{DeploymentInfoPort, McpServiceLookup}
import com.torrotro.deployit.mcp.spi.testsupport.FakeDeploymentInfoPort
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId
import com.torrotro.deployit.mcp.serialization.{ConfigurationItemIdMcpSerializer, ConfigurationItemMcpSerializer, DescriptorMcpSerializer}
import com.torrotro.deployit.test.ci.DummyConfigurationItem
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.util.PasswordEncrypter
import io.modelcontextprotocol.spec.McpSchema.{CallToolRequest, CallToolResult}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule

import scala.jdk.CollectionConverters._

object McpToolsTest {
  /**
   * Runs once before the tests: it boots the types the tests look up by name and gives the
   * password encrypter a key, so the password property can be stored.
   */
  @BeforeAll def boot(): Unit = {
    LocalBooter.boot()
    PasswordEncrypter.init(new SecretKeySpec(new Array[Byte](16), "AES"))
  }

  /**
   * Lazy, so the Derby-backed context is created on first use inside a test, after boot has run.
   */
  lazy val repository: RepositoryService = MainDatabase.context(MainDatabase.derby("mcp"), classOf[SqlCiRepository],
    classOf[CiHistoryRepository], classOf[SqlRepositoryService], classOf[com.torrotro.deployit.repository.RepositoryServiceHolder])
    .getBean(classOf[RepositoryService])

  // The engine services the tools look up, answered from the SQL repository and the type system.
  private def service[T](cls: Class[T])(answer: PartialFunction[(String, Seq[AnyRef]), AnyRef]): T =
    // Each call on the proxy is turned into a (method name, arguments) pair for answer. Null args,
    // as for a call without arguments, become Nil. Any call the partial function does not cover
    // throws a MatchError.
    cls.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array(cls),
      (_: AnyRef, m: java.lang.reflect.Method, args: Array[AnyRef]) => answer((m.getName, Option(args).map(_.toSeq).getOrElse(Nil)))))

  lazy val services: Map[Class[_], AnyRef] = Map(
    classOf[EngineRepositoryService] -> service(classOf[EngineRepositoryService]) {
      case ("read", Seq(id: String)) => repository.read[ConfigurationItem](id)
      // queryV3 is answered from its third argument only, the ancestor. It lists the repository
      // under that ancestor as id and type pairs.
      case ("queryV3", Seq(_, _, ancestor: String, _*)) =>
        repository.list(new SearchParameters().setAncestor(ancestor)).asScala.map(d => new ConfigurationItemId(d.getId, d.getType)).asJava
    },
    classOf[MetadataService] -> service(classOf[MetadataService]) { case ("findDescriptor", Seq(t: Type)) => t.getDescriptor },
    classOf[DeploymentInfoPort] -> new FakeDeploymentInfoPort)

  /**
   * The mapper's serializers for CI ids, CIs and descriptors shape the structuredContent that the
   * assertions read.
   */
  lazy val specifications = new McpToolSpecifications(
    JsonMapper.builder().addModule(new SimpleModule().addSerializer(new ConfigurationItemIdMcpSerializer)
      .addSerializer(new ConfigurationItemMcpSerializer).addSerializer(new DescriptorMcpSerializer)).build(), new McpRequestSecurity, () => true)
    .from(new McpToolsetPluginAdapter(new McpServiceLookup {
      // Services are looked up in the services map. A class missing from the map throws
      // NoSuchElementException.
      override def getBean[T](t: Class[T]): T = t.cast(services(t))
    }).toolsets(getClass.getClassLoader)).asScala.map(s => s.tool().name() -> s).toMap
}

class McpToolsTest {
  import McpToolsTest._

  private def call(tool: String, args: (String, AnyRef)*): CallToolResult =
    // The named arguments become the request's argument map. The exchange given to the handler is
    // null.
    specifications(tool).callHandler().apply(null, new CallToolRequest(tool, args.toMap.asJava))

  @Test def listsTheThirteenReadOnlyToolsAndCallsOneOnTheRepository(): Unit = {
    assertEquals(List("get_application", "get_configuration", "get_environment", "get_infrastructure", "get_metadata_type",
      "list_applications", "list_configurations", "list_deployed_applications_by_environment", "list_deployed_applications_by_host",
      "list_environments", "list_environments_by_host", "list_hosts_by_environment", "list_infrastructure"), specifications.keys.toList.sorted)
    // Every tool must carry the read-only hint.
    assertTrue(specifications.values.forall(_.tool().annotations().readOnlyHint()))

    repository.create(Type.valueOf("core.Directory").getDescriptor.newInstance[Directory]("Applications/mcp"))
    // Authenticates as admin with an admin authority. The finally block clears it, so the last
    // call runs unauthenticated.
    SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List(new SimpleGrantedAuthority("admin")).asJava))
    try {
      val found = call("list_applications")
      assertFalse(found.isError, found.toString)
      // list_applications puts its matches under result, each as ref and type. The only match is
      // the directory created above.
      assertEquals(List(Map("ref" -> "Applications/mcp", "type" -> "core.Directory")),
        found.structuredContent().asInstanceOf[java.util.Map[String, java.util.List[java.util.Map[String, AnyRef]]]].get("result").asScala.map(_.asScala.toMap).toList)
      val dummy = Type.valueOf("test-ci.DummyConfigurationItem").getDescriptor.newInstance[DummyConfigurationItem]("Infrastructure/mcp-ci")
      dummy.setStringProperty("s")
      dummy.setPasswordProperty("secret")
      repository.create(dummy)
      // get_infrastructure and get_metadata_type answer through the CI and descriptor serializers; passwords stay encrypted
      val ci = call("get_infrastructure", "id" -> "Infrastructure/mcp-ci").structuredContent().asInstanceOf[java.util.Map[String, String]].asScala
      assertEquals(("Infrastructure/mcp-ci", "test-ci.DummyConfigurationItem", "s"), (ci("id"), ci("type"), ci("stringProperty")))
      // The password comes back in its stored encrypted form, prefixed {b64}, not as the plain
      // value that was set.
      assertTrue(ci("passwordProperty").startsWith("{b64}"), ci.toString)
      val descriptor = call("get_metadata_type", "typeName" -> "core.Directory").structuredContent().asInstanceOf[java.util.Map[String, AnyRef]]
      assertEquals(("core.Directory", List("udm.BaseConfigurationItem")), (descriptor.get("type"), descriptor.get("superTypes").asInstanceOf[java.util.List[_]].asScala.toList))
      val outside = call("get_application", "id" -> "Environments/mcp")
      assertEquals((true, "INVALID_ARGUMENT"), (outside.isError.booleanValue, outside.meta().get("code")))
      // An id inside the root that does not exist also gives INVALID_ARGUMENT.
      assertEquals("INVALID_ARGUMENT", call("get_application", "id" -> "Applications/none").meta().get("code"))
    } finally SecurityContextHolder.clearContext()
    // With the security context cleared, a call on an existing CI gives UNAUTHENTICATED.
    assertEquals("UNAUTHENTICATED", call("get_application", "id" -> "Applications/mcp").meta().get("code"))
  }
}
