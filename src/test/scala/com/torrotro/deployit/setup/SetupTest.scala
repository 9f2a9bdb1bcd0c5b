package com.torrotro.deployit.setup

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.Properties

import org.junit.jupiter.api.Assertions.{assertEquals, assertNotEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.io.Source

/** `DeployitBootstrapper -setup` in a new server home, answered from standard input. */
class SetupTest {
  @Test def simpleSetupWritesTheConfigurationFromPipedAnswers(): Unit = {
    val home = Files.createTempDirectory("server-home").toFile
    val process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath, "-cp", System.getProperty("java.class.path"),
      "com.torrotro.deployit.DeployitBootstrapper", "-setup").directory(home).redirectErrorStream(true).start()
    // simple setup, admin password twice (the first retype differs, so it is asked again), new key without password, no database wizard, confirm
    process.getOutputStream.write("yes\nadmin123\nother\nadmin123\nadmin123\nyes\n\n\nno\nyes\n".getBytes)
    process.getOutputStream.close()
    val output = Source.fromInputStream(process.getInputStream).mkString
    assertEquals(0, process.waitFor(), output)
    assertTrue(output.contains("Passwords do not match."), output)
    val conf = new Properties
    conf.load(new FileInputStream(new File(home, "conf/deployit.conf")))
    assertEquals("4516", conf.getProperty("http.port"))
    assertEquals("30", conf.getProperty("threads.min"))
    assertNotEquals("admin123", conf.getProperty("admin.password"))
    assertTrue(new File(home, "conf/repository-keystore.jceks").exists())
  }
}
