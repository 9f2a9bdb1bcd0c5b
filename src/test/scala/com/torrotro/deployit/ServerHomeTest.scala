package com.torrotro.deployit

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

import com.torrotro.deployit.core.upgrade.configuration.common.YamlUtils
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.{AfterEach, Test}

/** `DeployitBootstrapper` in new server homes, as a user runs it: setup, then a start that is stopped once the server has started. */
class ServerHomeTest {
  private val homes = scala.collection.mutable.ListBuffer[File]()

  @AfterEach def removeHomes(): Unit = homes.foreach(FileUtils.deleteDirectory)

  private def newHome() = { val home = Files.createTempDirectory("server-home").toFile; homes += home; home }

  private def read(f: File) = if (f.isFile) Files.readString(f.toPath) else ""

  private def write(f: File, text: String) = { f.getParentFile.mkdirs(); Files.writeString(f.toPath, text) }

  private def freePort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /** A home with a deployit.conf of its own port and the old deployit.conf key the server settings upgrade moves. */
  private def home(): File = {
    val home = newHome()
    write(new File(home, "conf/deployit.conf"), s"http.port=$freePort\nadmin.password=admin\nserver.resolve.application.dependencies=true\n")
    home
  }

  /** Runs the program in the home (with the server's log) and the answers on standard input, until it ends or has started; gives its console and log. */
  private def run(home: File, input: String, args: String*): (Int, String) = {
    val console = new File(home, "console.out")
    val process = new ProcessBuilder(Seq(new File(System.getProperty("java.home"), "bin/java").getPath, "-cp", System.getProperty("java.class.path"),
      "-Dlogback.configurationFile=logback.xml", "com.torrotro.deployit.DeployitBootstrapper") ++ args: _*).directory(home).redirectErrorStream(true).redirectOutput(console).start()
    process.getOutputStream.write(input.getBytes)
    process.getOutputStream.close()
    val log = new File(home, "log/deployit.log")
    val deadline = System.currentTimeMillis + 180000
    while (process.isAlive && !read(log).contains("has started.") && System.currentTimeMillis < deadline) Thread.sleep(300)
    process.destroy()
    (process.waitFor(), read(console) + read(log))
  }

  @Test def homeSetUpFromAPreviousInstallationStartsAndRunsItsCentralConfigurationUpgrades(): Unit = {
    val (previous, home) = (this.home(), newHome())
    assertEquals(0, run(home, "", "-setup", "-previous-installation", previous.getPath)._1)
    assertEquals("central.configuration.version=10.0.0", read(new File(home, "conf/central-config.version")))
    val (_, output) = run(home, "", "-force-upgrades")
    assertTrue(output.contains("XL Deploy Server has started."), output)
    assertEquals(s"central.configuration.version=${ReleaseInfo.getReleaseInfo.getVersion}", read(new File(home, "conf/central-config.version")))
  }

  @Test def serverSettingsOfA9HomeSurviveItsCentralConfigurationUpgrades(): Unit = {
    val home = this.home()
    write(new File(home, "conf/central-config.version"), "central.configuration.version=9.9.0")
    write(new File(home, "conf/xl-deploy.conf"), "xl.server { label = \"h1-label\", aggregation-timeout = \"7 seconds\" }\n")
    val (_, output) = run(home, "", "-force-upgrades")
    assertTrue(output.contains("XL Deploy Server has started."), output)
    val server = YamlUtils.readYamlFile(new File(home, "centralConfiguration/deploy-server.yaml")).get("deploy.server").asInstanceOf[java.util.Map[String, AnyRef]]
    assertEquals("h1-label", server.get("label"))
    assertEquals("7 seconds", server.get("aggregation-timeout"))
    assertEquals(true, server.get("resolve-application-dependencies-enabled"))
    assertFalse(read(new File(home, "conf/deployit.conf")).contains("server.resolve"))
  }

  @Test def setupWithAKeyPasswordEndsAndTheNextStartAsksForIt(): Unit = {
    val home = newHome()
    // not simple: admin password twice, no SSL, bind address, port, context root, threads, a new key with a password twice, no database wizard, confirm
    val (setup, console) = run(home, s"no\nadmin123\nadmin123\nno\n\n$freePort\n\n\n\nyes\nk3y\nk3y\nno\nyes\n", "-setup")
    assertEquals(0, setup, console)
    assertTrue(console.contains("Finished setup."), console)
    val (wrong, refused) = run(home, "wrong\n")
    assertEquals(1, wrong, refused)
    assertTrue(refused.contains("Password of the repository key store: Could not load the encryption key."), refused)
    val (_, output) = run(home, "k3y\n")
    assertTrue(output.contains("XL Deploy Server has started."), output)
  }
}
