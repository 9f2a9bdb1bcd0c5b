/*
 * Tests the server's REST repository and security over plain HTTP, and the CLI in separate JVM
 * processes, against the web context served on a local port. request sends Basic-authenticated
 * calls under /deployit with a chosen media type and returns the status and the body. runCli
 * writes script lines to a temporary file, runs the CLI on it and requires exit code 0. Each test
 * creates CIs, users or roles under its own ids, and several delete them again at the end.
 */
package com.torrotro.deployit.cli

import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import java.util.Base64

import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener
import com.torrotro.deployit.packager.DarPackager
import com.torrotro.deployit.packager.writers.ManifestXmlWriter
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{Application, DeploymentPackage}
import com.torrotro.deployit.security.UserService
import org.apache.commons.io.IOUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/**
 * The server's web context (security filter chain and REST dispatcher, behind the licence filter as in ServerStartTest)
 * served on a local port, driven over HTTP and by the CLI.
 */
class CliRepositoryTest extends CliWebContextTest("clirepository") {

  /**
   * format is used for Accept and, when a body is sent, for Content-Type; "json" gives
   * application/json. user is "name:password", Base64-encoded for the Basic header from the
   * platform's default-charset bytes.
   */
  private def request(method: String, path: String, body: String = null, format: String = "xml", user: String = "admin:s3cret"): (Int, String) = {
    val c = new URL(s"http://127.0.0.1:$port/deployit$path").openConnection().asInstanceOf[HttpURLConnection]
    c.setRequestMethod(method)
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString(user.getBytes))
    c.setRequestProperty("Accept", "application/" + format)
    // Output is only enabled when there is a body, so a call without one stays a plain request
    // with the given method.
    if (body != null) {
      c.setDoOutput(true)
      c.setRequestProperty("Content-Type", "application/" + format)
      c.getOutputStream.write(body.getBytes)
    }
    // HttpURLConnection throws from getInputStream on error statuses, so from 400 up the error
    // stream is read instead. That stream can be null when there is no body, which gives "".
    val in = if (c.getResponseCode < 400) c.getInputStream else c.getErrorStream
    (c.getResponseCode, if (in == null) "" else IOUtils.toString(in, "UTF-8"))
  }

  @Test def missingCiIs404MissingRequiredPropertyIs400PasswordsGoOutEncrypted(): Unit = {
    val (status, body) = request("GET", "/repository/ci/Infrastructure/nothing")
    assertEquals(404, status, body)
    val (refused, message) = request("POST", "/repository/ci/Infrastructure/noaddress",
      "<overthere.SshHost id=\"Infrastructure/noaddress\"><os>UNIX</os><username>u</username></overthere.SshHost>")
    // An SshHost without an address is refused with 400 and a message naming the id and the
    // property. The next check shows it was not stored.
    assertEquals(400, refused, message)
    assertTrue(message.contains("[Infrastructure/noaddress] address: Value is required"), message)
    assertEquals(404, request("GET", "/repository/ci/Infrastructure/noaddress")._1)
    assertEquals(200, request("POST", "/repository/ci/Infrastructure/secret",
      "<overthere.SshHost id=\"Infrastructure/secret\"><os>UNIX</os><address>a</address><username>u</username><password>pw</password></overthere.SshHost>")._1)
    val read = request("GET", "/repository/ci/Infrastructure/secret")._2
    // The password is returned with a {b64} prefix, in XML and in JSON, instead of the plain "pw".
    assertTrue(read.contains("<password>{b64}") && !read.contains("<password>pw<"), read)
    val json = request("GET", "/repository/ci/Infrastructure/secret", format = "json")._2
    assertTrue(json.contains("\"address\":\"a\"") && json.contains("\"password\":\"{b64}"), json)
    assertEquals(200, request("POST", "/repository/ci/Infrastructure/json", "{\"id\":\"Infrastructure/json\",\"type\":\"core.Directory\"}", "json")._1)
    // Bulk delete takes an XML list of ids and answers 204.
    assertEquals(204, request("POST", "/repository/cis/delete", "<list><string>Infrastructure/secret</string><string>Infrastructure/json</string></list>")._1)
    assertEquals(404, request("GET", "/repository/ci/Infrastructure/secret")._1)
  }

  @Test def userWithoutPermissionsCannotReadNorFindCis(): Unit = {
    // The new user has no role or permission. Reading the CI directly gives 403, and the query
    // returns 200 with no entries, while the admin's query does find the CI.
    DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[UserService]).create("viewer", "v1ewer")
    assertEquals(200, request("POST", "/repository/ci/Infrastructure/viewed", "<core.Directory id=\"Infrastructure/viewed\"/>")._1)
    assertEquals(403, request("GET", "/repository/ci/Infrastructure/viewed", user = "viewer:v1ewer")._1)
    val (status, found) = request("GET", "/repository/query?type=core.Directory", user = "viewer:v1ewer")
    assertEquals(200, status, found)
    assertTrue(!found.contains("<ci") && request("GET", "/repository/query?type=core.Directory")._2.contains(">Infrastructure/viewed</ci>"), found)
    // Removes the CI as admin so other tests do not see it.
    assertEquals(204, request("DELETE", "/repository/ci/Infrastructure/viewed")._1)
  }

  @Test def cliCreatesReadsSearchesAndDeletes(): Unit = {
    val script = Files.createTempFile("repository", ".py")
    // A package with only an application, made into a DAR for the script to import.
    val pkg = Type.valueOf("udm.DeploymentPackage").getDescriptor.newInstance[DeploymentPackage]("Applications/cli/1.0")
    pkg.setApplication(Type.valueOf("udm.Application").getDescriptor.newInstance[Application]("Applications/cli"))
    val dar = new DarPackager(new ManifestXmlWriter()).buildPackage(pkg, Files.createTempDirectory("dar").toString).getFile
    val exported = Files.createTempDirectory("export")
    // The script creates a directory and a host, reads the host back, and searches by type. It
    // then prints the length of what createControlTask returns, runs a discovery task, and deletes
    // the directory. Finally it imports the DAR and exports the package into a directory.
    Files.write(script, Seq(
      "d = repository.create(factory.configurationItem('Infrastructure/hosts', 'core.Directory'))",
      "print 'created', d.id, d.type",
      "repository.create(factory.configurationItem('Infrastructure/hosts/web', 'overthere.SshHost', {'os': 'UNIX', 'address': 'web.local', 'username': 'deployer', 'port': 2222}))",
      "h = repository.read('Infrastructure/hosts/web')",
      "print 'read', h.id, h.type, h.getProperty('address'), h.getProperty('port'), h.getProperty('os'), h.getClass().getSimpleName()",
      "found = repository.search('overthere.SshHost')",
      "print 'found', found",
      "print 'control task %d' % len(deployit.createControlTask(deployit.prepareControlTask(h, 'checkConnection')))",
      "t = deployit.createDiscoveryTask(factory.configurationItem('Infrastructure/hosts/cluster', 'test-v3.DummyJeeCluster'))",
      "deployit.startTaskAndWait(t)", // archives it
      "print 'discovered %s' % sorted([c.id for c in deployit.retrieveDiscoveryResults(t)])",
      "repository.delete('Infrastructure/hosts')",
      "gone = (repository.exists('Infrastructure/hosts/web'), repository.search('overthere.SshHost'))",
      "print 'exists %s %s' % gone",
      s"print 'imported %s' % deployit.importPackage('$dar').id",
      s"repository.exportDar('$exported', 'Applications/cli/1.0')").mkString("\n").getBytes)
    // in a JVM of its own, as README starts it: it knows the types only from the server's /metadata/type
    val cli = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), classOf[Cli].getName,
      "-host", "127.0.0.1", "-port", port.toString, "-q", "-username", "admin", "-password", "s3cret", "-f", script.toString).redirectErrorStream(true).start()
    val printed = IOUtils.toString(cli.getInputStream, "UTF-8")
    // Exit code 0 means no statement in the script raised an uncaught error.
    assertEquals(0, cli.waitFor(), printed)
    assertTrue(printed.contains("created Infrastructure/hosts core.Directory"), printed)
    // The host is read back on the CLI side as a RemoteItem, with its properties, including port
    // 2222, taken from the server.
    assertTrue(printed.contains("read Infrastructure/hosts/web overthere.SshHost web.local 2222 UNIX RemoteItem"), printed)
    assertTrue(printed.contains("found [Infrastructure/hosts/web]"), printed)
    // Deleting Infrastructure/hosts also removed the host beneath it, and the search then finds no
    // SshHost at all.
    assertTrue(printed.contains("exists False []"), printed)
    assertTrue(printed.contains("control task 36"), printed)
    // Discovery stores the cluster and the two servers found under it; the script sorts the ids
    // before printing.
    assertTrue(printed.contains("discovered [u'Infrastructure/hosts/cluster', u'Infrastructure/hosts/cluster/DummyJeeServer1', u'Infrastructure/hosts/cluster/DummyJeeServer2']"), printed)
    assertTrue(printed.contains("imported Applications/cli/1.0"), printed) // uploaded from the CLI's side
    // The exported file is named from the application and the version, cli and 1.0.
    val zip = new java.util.zip.ZipFile(exported.resolve("cli-1.0.dar").toFile) // exported by the server, fetched through /internal/download
    try assertTrue(IOUtils.toString(zip.getInputStream(zip.getEntry("deployit-manifest.xml")), "UTF-8").contains("""application="cli" version="1.0""""))
    finally zip.close()
  }

  @Test def cliStartsADeploymentTaskAndWaitsUntilItIsExecuted(): Unit = {
    import com.torrotro.deployit.plugin.api.reflect.Type
    import com.torrotro.deployit.plugin.api.udm._
    // Unlike the other tests' helpers, this one only creates the CI and sets no properties.
    def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)
    val repository = DeployitSpringContextLoaderListener.getWebApplicationContext.getBean(classOf[com.torrotro.deployit.repository.RepositoryService])
    val host = ci[Container]("test-v3.DummyJeeServer", "Infrastructure/cli-jee")
    val env = ci[Environment]("udm.Environment", "Environments/cli-env")
    env.setMembers(java.util.Set.of(host))
    val version = ci[DeploymentPackage]("udm.DeploymentPackage", "Applications/cli-shop/1.0")
    version.setApplication(ci[Application]("udm.Application", "Applications/cli-shop"))
    val artifact = ci[com.torrotro.deployit.test.ci.DummyFileArtifact]("test-ci.DummyFileArtifact", "Applications/cli-shop/1.0/a")
    artifact.setFile(com.torrotro.overthere.local.LocalFile.valueOf(Files.writeString(Files.createTempFile("a", ".txt"), "a").toFile))
    version.addDeployable(artifact)
    // Stores every CI in one create call; the artifact's content is a temporary file holding "a".
    repository.create(host, env, version.getApplication, version, artifact)
    val prepared = request("GET", "/deployment/prepare/initial?version=Applications/cli-shop/1.0&environment=Environments/cli-env", format = "json")._2
    // Runs the REST deployment flow in JSON. prepare/initial returns a deployment,
    // prepare/deployeds fills in its deployeds, and POST /deployment creates a task. The response
    // body of that POST is the task id, which reaches the script as sys.argv[1].
    val (created, taskId) = request("POST", "/deployment", request("POST", "/deployment/prepare/deployeds", prepared, "json")._2, "json")
    assertEquals(200, created, taskId)
    val script = Files.createTempFile("deploy", ".py")
    Files.write(script, "import sys\ndeployit.startTaskAndWait(sys.argv[1])\nprint deployit.retrieveTaskInfo(sys.argv[1]).taskState.state".getBytes)
    val cli = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), classOf[Cli].getName,
      "-host", "127.0.0.1", "-port", port.toString, "-q", "-username", "admin", "-password", "s3cret", "-f", script.toString, "--", taskId).redirectErrorStream(true).start()
    val printed = IOUtils.toString(cli.getInputStream, "UTF-8")
    val said = printed.linesIterator.filterNot(_.contains("DEBUG")).mkString("\n") // the CLI's client logs at debug here
    assertEquals(0, cli.waitFor(), said)
    assertTrue(said.contains("DONE"), said) // executed, then archived by startTaskAndWait
    // After the task, the deployed application exists under the environment id followed by the
    // application name.
    assertTrue(repository.exists("Environments/cli-env/cli-shop"))
  }

  /**
   * Runs the CLI on the given script lines, without arguments, and returns everything it printed.
   * Any exit code other than 0 fails the test, with the output as the message.
   */
  private def runCli(lines: String*): String = {
    val script = Files.createTempFile("cli", ".py")
    Files.write(script, lines.mkString("\n").getBytes)
    val cli = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), classOf[Cli].getName,
      "-host", "127.0.0.1", "-port", port.toString, "-q", "-username", "admin", "-password", "s3cret", "-f", script.toString).redirectErrorStream(true).start()
    val printed = IOUtils.toString(cli.getInputStream, "UTF-8")
    assertEquals(0, cli.waitFor(), printed)
    printed
  }

  @Test def cliAssignsRolesAndGrantsPermissions(): Unit = {
    // Runs a full security round: create a user, assign a role whose principals include a name
    // that is not a user, grant and revoke permissions, then remove the role and delete the user.
    val printed = runCli(
      "security.printPermissions()",
      "security.createUser('alice', 'al1ce')",
      "u = security.readUser('alice')",
      "print 'user %s %s' % (u.username, u.admin)",
      "security.assignRole('deployers', ['alice', 'ops'])",
      "security.grant('login', 'deployers')",
      "security.grant('report#view', 'deployers')",
      "security.revoke('report#view', 'deployers')",
      "r = (security.getRoleNames(), ', '.join(sorted(security.getRoleAssignments('deployers'))), security.getPermissions('alice'))",
      "print 'roles %s %s %s' % r",
      "security.removeRole('deployers')",
      "security.deleteUser('alice')",
      "r = (security.getRoleNames(), security.getPermissions('alice').hasPermissions())",
      "print 'after %s %s' % r")
    // The trailing space before the newline is the empty string form of the user's permissions in
    // the third field.
    assertTrue(printed.contains("user alice False\n") && printed.contains("roles [deployers] alice, ops \n"), printed)
    // login must be listed as granted, and report#view must appear nowhere, since it was revoked.
    assertTrue(printed.contains("Granted global permissions:\n\t- login\n") && !printed.contains("\t- report#view"), printed)
    // After cleanup no role names remain and the deleted user has no permissions. The pattern
    // requires the available permissions, one per line with no spaces, to include security#edit.
    assertTrue(printed.contains("after [] False") && printed.matches("(?s).*Available permissions are:\n(\\S+\n)*security#edit\n.*"), printed)
  }
}
