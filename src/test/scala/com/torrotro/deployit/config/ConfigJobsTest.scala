/*
 * Builds configuration classes directly, without a server, and checks what each derives from its
 * inputs: hashes, encrypted maps, durations in milliseconds, queue settings, bound properties and
 * addresses. Only one test starts a Spring context, and it closes that context in finally.
 */
package com.torrotro.deployit.config

import java.util.concurrent.TimeUnit.SECONDS

import ai.digital.deploy.core.common.AkkaTimeoutConverter
import com.torrotro.deployit.config.encryptor.{DeployTextEncryptor, YamlPropertySourceEncryptor}
import com.torrotro.deployit.configuration.versioning._
import com.torrotro.deployit.core.config._
import com.torrotro.deployit.core.config.db.DatabaseConfig
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.boot.context.properties.bind.Binder
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.core.env.MapPropertySource
import org.springframework.security.crypto.encrypt.Encryptors

import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._

class ConfigJobsTest {

  /**
   * Hashes one parsed HOCON string with the default whitelisted paths and blacklisted keys, and
   * nothing in the first list.
   */
  private def hash(conf: String) = new DefaultConfigurationHashProvider(Nil, Seq(ConfigFactory.parseString(conf)),
    defaultWhitelistedPaths, defaultBlacklistedConfigurationKeys).configurationHash

  @Test def configurationHashFollowsSharedSettingsOnly(): Unit = {
    val base = hash("xl.task.max-active-tasks = 100, xl.server.port = 4516, akka.loglevel = INFO")
    // Changing xl.task.max-active-tasks changes the hash, while changing xl.server.port or
    // akka.loglevel leaves it equal, so only the first of the three settings feeds the hash.
    assertNotEquals(base, hash("xl.task.max-active-tasks = 50, xl.server.port = 4516, akka.loglevel = INFO"))
    assertEquals(base, hash("xl.task.max-active-tasks = 100, xl.server.port = 8080, akka.loglevel = INFO"))
    assertEquals(base, hash("xl.task.max-active-tasks = 100, xl.server.port = 4516, akka.loglevel = DEBUG"))
  }

  @Test def yamlEncryptionEncryptsPasswordKeysOnly(): Unit = {
    val aes = Encryptors.text("key", "5c0744940b5c369b")
    val text = new DeployTextEncryptor
    text.defaultTextEncryptor = aes
    val input = Map[String, AnyRef]("db" -> Map[String, AnyRef]("db-password" -> "secret", "db-url" -> "jdbc:x").asJava).asJava

    // process returns whether it encrypted anything, together with the resulting map. Here
    // db-password gains a {cipher} prefix and db-url keeps its text.
    val (found, out) = new YamlPropertySourceEncryptor(text).process(input)
    val db = out.get("db").asInstanceOf[java.util.Map[String, String]]
    assertTrue(found)
    assertEquals("secret", aes.decrypt(db.get("db-password").stripPrefix("{cipher}")))
    assertEquals("jdbc:x", db.get("db-url"))
    // Feeding the output back finds nothing left to encrypt, so already-encrypted values are
    // skipped.
    assertFalse(new YamlPropertySourceEncryptor(text).process(out)._1)
  }

  @Test def durationsConvert(): Unit = {
    assertEquals(Duration(5, SECONDS), new AkkaTimeoutConverter().convert("5 seconds").duration)
    // The companion's convert maps a null input to null instead of throwing.
    assertNull(AkkaTimeoutConverter.convert(null))
    // The default maximum lifetime of a database connection is 1800000 ms, which is 30 minutes.
    assertEquals(1800000L, new DatabaseConfig().getMaxLifeTimeInMillis)
    val events = new EventsConfiguration
    events.timeToLive = "250ms"
    // The text "250ms" converts to 250 milliseconds.
    assertEquals(250L, events.getTimeToLiveInMillis)
  }

  @Test def taskQueueBrokerFollowsWorkerMode(): Unit = {
    val task = new TaskerSystemConfiguration
    // By default the worker runs in process and the broker settings are InProcessConfig(100,
    // 600000).
    assertEquals(InProcessConfig(100, 600000), task.taskQueueBrokerConfig)
    task.inProcessWorker = false
    task.queue.external.jmsUrl = "tcp://mq:61616"
    // Switching inProcessWorker off selects ExternalConfig. Only the JMS URL was set, so the other
    // three fields stay null.
    assertEquals(ExternalConfig(null, "tcp://mq:61616", null, null), task.taskQueueBrokerConfig)
  }

  @Test def commandWhitelistBindsFromProperties(): Unit = {
    val source = new MapConfigurationPropertySource(Map(
      "deploy.command-whitelist.enabled" -> "true",
      "deploy.command-whitelist.all-users.restricted-commands[0]" -> "rm .*",
      "deploy.command-whitelist.roles[0].role-name" -> "ops",
      "deploy.command-whitelist.roles[0].allowed-commands[0]" -> "ls .*").asJava)
    // Binder maps the kebab-case keys and [n] indices onto the configuration's fields and lists;
    // get throws if nothing binds under the prefix.
    val conf = new Binder(source).bind("deploy.command-whitelist", classOf[CommandWhitelistConfiguration]).get

    assertTrue(conf.enabled)
    assertEquals(List("rm .*").asJava, conf.allUsers.restrictedCommands)
    assertEquals("ops", conf.roles.get(0).roleName)
    assertEquals(List("ls .*").asJava, conf.roles.get(0).allowedCommands)
  }

  @Test def workerAddressUsesTheDefaultHostname(): Unit = {
    val context = new AnnotationConfigApplicationContext
    context.getEnvironment.getPropertySources.addFirst(new MapPropertySource("test", Map[String, AnyRef]("deploy.server.ssl.enabled" -> "false").asJava))
    context.register(classOf[WorkerConfiguration])
    context.refresh()
    try assertEquals("akka://task-sys@127.0.0.1:8180", context.getBean(classOf[WorkerConfiguration]).getAddress)
    finally context.close()
  }

  @Test def stitchIsOffUnlessEnabled(): Unit = {
    // Both a null config and an empty config leave stitch disabled; only an explicit enabled =
    // true turns it on.
    assertFalse(new XldStitchConfig(null).enabled)
    assertFalse(new XldStitchConfig(ConfigFactory.empty()).enabled)
    assertTrue(new XldStitchConfig(ConfigFactory.parseString("enabled = true")).enabled)
  }
}
