/*
 * Builds JmsConnectionFactoryProvider from a minimal task-queue configuration with an external
 * broker, changing only the driver class name. It checks that a known connection factory class is
 * built, and that a missing class or a class of the wrong type is refused.
 */
package com.torrotro.xldeploy.jms.adapter

import com.torrotro.deployit.core.config.XldConfig
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The task queue's connection factories for an external JMS broker, from XldConfig. */
class JmsConnectionFactoryProviderTest {
  /**
   * Only the driver class name changes between calls; the URL, credentials and queue settings are
   * fixed.
   */
  private def provider(driver: String) = new JmsConnectionFactoryProvider(new XldConfig(ConfigFactory.parseString(
    s"""xl.task.in-process-worker = false
       |xl.task.queue { name = q, archive-queue-name = a, backoff { timeout = 5000, attempts = 25 }
       |  in-process { maxDiskUsage = 90, shutdownTimeout = 1000 }
       |  external { jms-driver-classname = "$driver", jms-url = "tcp://127.0.0.1:61616", jms-username = u, jms-password = p } }""".stripMargin)))

  @Test def externalDriverIsMadeFromItsUrlAndUnknownOnesAreRefused(): Unit = {
    assertNotNull(provider("org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory").cachingConnectionFactory)
    // A class name that cannot be loaded is refused, and the message names it.
    val missing = assertThrows(classOf[UnsupportedDriverException], () => provider("no.such.Driver").singleConnectionFactory)
    assertTrue(missing.getMessage.contains("no.such.Driver"), missing.getMessage)
    // A class that loads but is not a connection factory is refused as well.
    assertThrows(classOf[UnsupportedDriverException], () => provider("java.lang.String").singleConnectionFactory)
  }
}
