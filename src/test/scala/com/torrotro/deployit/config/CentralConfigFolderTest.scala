/*
 * Checks that the setup job writes its default YAML files without overwriting a file already
 * present, and writes nothing on a second run. It also checks that the encryptor turns a plain
 * db-password into a {cipher} value once, leaving every other key and file unchanged.
 */
package com.torrotro.deployit.config

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.Comparator

import com.torrotro.deployit.config.encryptor.{CentralConfigEncryptor, DeployTextEncryptor}
import com.torrotro.deployit.env.InitialCentralConfigSetup
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import org.springframework.security.crypto.encrypt.Encryptors

/** Both jobs work on ./centralConfiguration; the test runs only when that folder is absent and removes it after. */
class CentralConfigFolderTest {

  private val dir = Paths.get("centralConfiguration")
  private def read(name: String) = new String(Files.readAllBytes(dir.resolve(name)), UTF_8)

  @BeforeEach def absent(): Unit = assumeFalse(Files.exists(dir))

  @AfterEach def remove(): Unit =
    // Walking yields parents before children; reverse order deletes the deepest paths first,
    // because Files.delete fails on a non-empty directory.
    if (Files.exists(dir)) Files.walk(dir).sorted(Comparator.reverseOrder[Path]()).forEach(Files.delete(_))

  @Test def seedsDefaultFilesAndKeepsExistingOnes(): Unit = {
    Files.createDirectories(dir)
    Files.write(dir.resolve("deploy-jmx.yaml"), "deploy.jmx:\n  port: 2000\n".getBytes(UTF_8))

    val written = InitialCentralConfigSetup.setup()

    // The pre-existing deploy-jmx.yaml is not counted among the 14 written files, which is why the
    // folder ends up with 15 entries.
    assertEquals(14, written.size)
    assertEquals(15, dir.toFile.list().length)
    assertTrue(read("deploy-task.yaml").contains("in-process-worker: true"))
    assertEquals("deploy.jmx:\n  port: 2000\n", read("deploy-jmx.yaml"))
    // Once every default file exists, a second setup writes nothing and returns an empty
    // collection.
    assertTrue(InitialCentralConfigSetup.setup().isEmpty)
  }

  @Test def encryptsPlainPasswordsOnce(): Unit = {
    InitialCentralConfigSetup.setup()
    // Replaces the seeded repository file with one holding a plain-text password, after setup so
    // that setup cannot overwrite it.
    Files.write(dir.resolve("deploy-repository.yaml"),
      "xl.repository:\n  database:\n    db-url: jdbc:h2:mem\n    db-password: secret\n".getBytes(UTF_8))
    val aes = Encryptors.text("key", "5c0744940b5c369b")
    val encryptor = new CentralConfigEncryptor
    encryptor.textEncryptor = new DeployTextEncryptor
    encryptor.textEncryptor.defaultTextEncryptor = aes
    val task = read("deploy-task.yaml")

    encryptor.run()
    val once = read("deploy-repository.yaml")
    // The regex allows an optional single quote before the value and captures the
    // {cipher}-prefixed token. The token minus its prefix must decrypt back to the original
    // password with the same encryptor.
    val password = "db-password: '?(\\{cipher\\}[^'\\s]+)".r.findFirstMatchIn(once).get.group(1)
    assertEquals("secret", aes.decrypt(password.stripPrefix("{cipher}")))
    assertTrue(once.contains("db-url: jdbc:h2:mem"))
    assertEquals(task, read("deploy-task.yaml"))

    encryptor.run()
    // A second run leaves the file byte for byte unchanged, so a value already carrying {cipher}
    // is not encrypted again.
    assertEquals(once, read("deploy-repository.yaml"))
  }
}
