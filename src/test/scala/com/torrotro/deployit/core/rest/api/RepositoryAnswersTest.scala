/*
 * Before the server starts, writes a type-defaults file into the central configuration folder and
 * attaches a Logback list appender to GlobalContextManager's logger, so the defaults and the
 * warnings they cause are observable. Each test first calls repository(), which creates hosts,
 * dictionaries, environments and an application with three versions over REST in XML; create skips
 * ids that already exist, so repeating it across tests is harmless. The tests then check metadata,
 * item reads, id queries, history revisions, comparisons, controls and inspections. After all
 * tests the file, the folder if this class made it, and the appender are removed, and the type
 * registry is booted again.
 */
package com.torrotro.deployit.core.rest.api

import java.io.File
import java.nio.file.Files

import ch.qos.logback.classic.{Logger => Logback}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.torrotro.deployit.{WebContextTest, XldServerPaths}
import com.torrotro.deployit.booter.local.{GlobalContextManager, LocalBooter}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, Test}
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

/**
 * The repository, metadata and history answers over the server's web context behind the licence filter, on directories, hosts,
 * dictionaries, environments and an application with versions created over REST; the server starts with a type-defaults file.
 */
class RepositoryAnswersTest extends WebContextTest("repositoryanswers") {
  /**
   * mkdirs answers false when the folder already existed, so cleanup deletes only a folder this
   * class created.
   */
  private val centralCreated = XldServerPaths.CENTRAL_CONFIG_FOLDER.mkdirs()
  // One valid default for the SSH port and one key naming a property that does not exist, which
  // must cause a warning.
  Files.writeString(XldServerPaths.TYPE_DEFAULTS.toPath, "overthere.SshHost.port=2222\noverthere.SshHost.nothing=1\n") // before the server starts
  private val warnings = new ListAppender[ILoggingEvent]
  // Attached while the class is constructed, so warnings logged during server start are captured.
  LoggerFactory.getLogger(classOf[GlobalContextManager]).asInstanceOf[Logback].addAppender(warnings)
  // A ListAppender records events only once it has been started.
  warnings.start()

  @AfterAll def removeTypeDefaults(): Unit = {
    LoggerFactory.getLogger(classOf[GlobalContextManager]).asInstanceOf[Logback].detachAppender(warnings)
    Files.delete(XldServerPaths.TYPE_DEFAULTS.toPath)
    if (centralCreated) Files.delete(XldServerPaths.CENTRAL_CONFIG_FOLDER.toPath)
    LocalBooter.reboot(null, new GlobalContextManager) // the registry without the defaults, for the tests after this one
  }

  /**
   * XML is the default Accept header for this class's calls.
   */
  override protected def accepts = "application/xml"

  private def create(xml: String): Unit = {
    // The id is the first id="..." attribute of the item XML, e.g. "Infrastructure/hosts/web1".
    val id = xml.split("id=\"")(1).takeWhile(_ != '"')
    // Creates the item only if the repository answers that the id does not exist yet.
    if (call("GET", s"/repository/exists/$id").getContentAsString.contains("false")) assertEquals(200, call("POST", s"/repository/ci/$id", xml).getStatus, xml)
  }

  private def answer(method: String, path: String, body: String = null, accept: String = accepts, contentType: String = null): String = {
    val response = call(method, path, body, accept, contentType = contentType)
    // A non-200 answer fails with the method, path and response body in the message.
    assertEquals(200, response.getStatus, s"$method $path: ${response.getContentAsString}")
    response.getContentAsString
  }

  private def ssh(name: String) =
    s"""<overthere.SshHost id="Infrastructure/hosts/$name"><os>UNIX</os><address>$name.local</address><username>u</username></overthere.SshHost>"""

  private def environment(name: String, members: String*) =
    // environment("dev", "web1", "db1") refers to Infrastructure/hosts/web1 and
    // Infrastructure/hosts/db1 as members.
    s"""<udm.Environment id="Environments/$name"><members>${members.map(m => s"""<ci ref="Infrastructure/hosts/$m"/>""").mkString}</members></udm.Environment>"""

  private def dictionary(name: String, value: String) =
    // The same value goes in a plain and in an encrypted entry, so a comparison shows one in clear
    // and the other masked.
    s"""<udm.Dictionary id="Environments/$name-values"><entries><entry key="url">$value</entry></entries><encryptedEntries><entry key="pw">$value</entry></encryptedEntries></udm.Dictionary>"""

  private def repository(): Unit = {
    create("""<core.Directory id="Infrastructure/hosts"/>""")
    Seq("web1", "web2", "db1", "db2", "mq1", "mq2").foreach(h => create(ssh(h)))
    create("""<overthere.LocalHost id="Infrastructure/hosts/local"><os>UNIX</os></overthere.LocalHost>""")
    create(dictionary("dev", "a"))
    create(dictionary("prod", "b"))
    create(environment("dev", "web1", "db1"))
    // Prod mixes an SSH host with the local host, so its revision shows members of two types.
    create(environment("prod", "web2", "local"))
    create("""<udm.Application id="Applications/shop"/>""")
    Seq("1.0", "1.1", "2.0").foreach(v => create(s"""<udm.DeploymentPackage id="Applications/shop/$v"><application ref="Applications/shop"/></udm.DeploymentPackage>"""))
  }

  @Test def typeDefaultsOfTheServerHomeApplyToDescriptorsAndNewItemsAndABadKeyIsWarnedOf(): Unit = {
    repository()
    // The descriptor's port default is the 2222 taken from the type-defaults file.
    assertTrue(answer("GET", "/metadata/type/overthere.SshHost").matches(""".*<property-descriptor name="port" [^>]* default="2222".*"""))
    // A host created without a port takes the default.
    assertTrue(answer("GET", "/repository/ci/Infrastructure/hosts/web1").contains("<port>2222</port>"))
    // The unknown key is reported as a warning, not as an error that stops start-up.
    assertTrue(warnings.list.asScala.exists(_.getFormattedMessage == "Type default overthere.SshHost.nothing is not a property of a known type"))
  }

  @Test def metadataHistoryAndTasksAnswerInXmlAlsoWithoutAskingForAMediaType(): Unit = {
    repository()
    // Accepting any media type still gets XML.
    val types = answer("GET", "/metadata/type", accept = "*/*")
    assertTrue(types.startsWith("<?xml") && types.contains("""<descriptor type="overthere.SshHost" virtual="false" root="Infrastructure">"""), types.take(300))
    // Virtual types are left out of the full list but can still be read one by one.
    assertTrue(!types.contains("""<descriptor type="overthere.Host""""), "virtual types stay out of the list")
    assertTrue(answer("GET", "/metadata/type/overthere.Host").contains("""<descriptor type="overthere.Host" virtual="true">"""))
    assertTrue(answer("GET", "/metadata/type/inheritance").contains("""<entry key="overthere.SshHost"><type>overthere.Host</type>"""))
    assertTrue(answer("GET", "/metadata/permissions").contains("<permission><permissionName>read</permissionName><level>CI</level></permission>"))
    // An item never updated has exactly one revision, 1.0, created by admin.
    assertTrue(answer("GET", "/internal/history/revisions/Infrastructure/hosts/mq2")
      .matches(".*<collection><revision><revisionName>1.0</revisionName><createdAt>[-0-9T:.]+Z</createdAt><username>admin</username></revision></collection>"))
    // Prepares a connection check on the local host and posts it; the answer is the new task id.
    val id = answer("POST", "/control", answer("GET", "/control/prepare/checkConnection/Infrastructure/hosts/local"))
    val current = answer("GET", "/task/current/all")
    // The task is registered but not started: PENDING, one step, no current step.
    assertTrue(current.matches(s""".*<task id="$id" state="PENDING" owner="admin" failures="0" nrSteps="1" currentStepNrs="">.*"""), current)
    val task = answer("GET", s"/tasks/v2/$id")
    assertTrue(task.matches("""(?s).*<block [^>]*><description>.*<step state="PENDING" failures="0".*"""), task)
    // Deleting a pending task answers 204.
    assertEquals(204, call("DELETE", s"/task/$id").getStatus)
  }

  @Test def idPatternsFindTheItemsWhoseIdsMatch(): Unit = {
    repository()
    // %25 is an encoded %, so the pattern %hosts/db% matches db1 and db2; only the collection's
    // contents are compared.
    assertEquals("""<ci type="overthere.SshHost">Infrastructure/hosts/db1</ci><ci type="overthere.SshHost">Infrastructure/hosts/db2</ci>""",
      answer("GET", "/repository/v2/query?idPattern=%25hosts/db%25").split("<collection>")(1).stripSuffix("</collection>"))
    // %/web% matches web1 and web2, and the name pattern %2 narrows this to web2.
    assertEquals("""[{"id":"Infrastructure/hosts/web2","type":"overthere.SshHost"}]""",
      answer("POST", "/repository/v3/query?idPattern=%25/web%25&namePattern=%252", "{}", "application/json"))
  }

  @Test def oldRevisionsKeepTheirReferencesWithTheirTypes(): Unit = {
    repository()
    // Prod's members become web2 and db2, and version 1.0 gains a dependency, so revision 1.0
    // differs from the current state of both.
    answer("PUT", "/repository/ci/Environments/prod", environment("prod", "web2", "db2"))
    answer("PUT", "/repository/ci/Applications/shop/1.0",
      """<udm.DeploymentPackage id="Applications/shop/1.0"><application ref="Applications/shop"/><applicationDependencies><entry key="db">3.0</entry></applicationDependencies></udm.DeploymentPackage>""")
    // Revision 1.0 still lists the original members, each reference carrying its type.
    assertTrue(answer("GET", "/internal/history/revision/1.0/Environments/prod")
      .contains("""<members><ci ref="Infrastructure/hosts/web2" type="overthere.SshHost"/><ci ref="Infrastructure/hosts/local" type="overthere.LocalHost"/></members>"""))
    val version = answer("GET", "/internal/history/revision/1.0/Applications/shop/1.0")
    // The old revision keeps the application reference with its type and lacks the later
    // dependency on 3.0.
    assertTrue(version.contains("""<application ref="Applications/shop" type="udm.Application"/>""") && !version.contains("3.0"), version)
  }

  @Test def environmentsAndDictionariesCompareByMemberIdsAndMaskedSecrets(): Unit = {
    repository()
    def compare(reference: String, other: String) = answer("POST", s"/internal/compare/Environments/$reference", s"<list><string>Environments/$other</string></list>")
    // Member ids are sorted and comma-joined: dev's web1, db1 become "db1,web1", prod's web2,
    // local become "local,web2".
    assertTrue(compare("dev", "prod").contains("""<line name="members"><value>Infrastructure/hosts/db1,Infrastructure/hosts/web1</value>""" +
      """<value>Infrastructure/hosts/local,Infrastructure/hosts/web2</value></line>"""))
    // Plain entries show their values; encrypted entries are masked on both sides.
    assertTrue(compare("dev-values", "prod-values").contains("""<line name="entries: url"><value>a</value><value>b</value></line><line name="encryptedEntries: pw"><value>********</value><value>********</value></line>"""))
    answer("PUT", "/repository/ci/Environments/dev", environment("dev", "web1", "mq1"))
    // Revision 1.0 against the current revision after dev's db1 was replaced by mq1; this route
    // takes and answers JSON.
    assertTrue(answer("POST", "/internal/history/compare/Environments/dev", """["1.0","current"]""", "application/json", "application/json")
      .contains("""{"name":"members","values":["Infrastructure/hosts/db1,Infrastructure/hosts/web1","Infrastructure/hosts/mq1,Infrastructure/hosts/web1"]}"""))
  }

  @Test def controlsAndInspectionsAnswerAndAreTakenInJson(): Unit = {
    repository()
    val control = answer("GET", "/control/prepare/checkConnection/Infrastructure/hosts/db1", accept = "application/json")
    // The prepared control carries the stored host, including the 2222 port from the type
    // defaults.
    assertEquals("""{"controlName":"checkConnection","configurationItem":{"id":"Infrastructure/hosts/db1","type":"overthere.SshHost","tags":[],""" +
      """"os":"UNIX","connectionType":"SFTP","address":"db1.local","port":2222,"username":"u"}}""", control)
    val id = answer("POST", "/control", control, "application/json")
    val task = answer("GET", s"/tasks/v2/$id", accept = "application/json")
    assertTrue(task.contains("Control task [checkConnection] for Infrastructure/hosts/db1"), task)
    assertEquals(204, call("DELETE", s"/task/$id").getStatus)
    // The inspection is prepared from an item given only in the request body.
    val inspection = answer("POST", "/inspection/prepare", """{"id":"Infrastructure/cluster","type":"test-v3.DummyJeeCluster"}""", "application/json")
    assertTrue(inspection.startsWith("""{"configurationItem":{"id":"Infrastructure/cluster","type":"test-v3.DummyJeeCluster""""), inspection)
    assertEquals(200, call("POST", "/inspection", inspection, "application/json").getStatus)
    // A control that names no configuration item is refused with 400.
    assertEquals(400, call("POST", "/control", """{"controlName":"checkConnection"}""", "application/json").getStatus)
  }
}
