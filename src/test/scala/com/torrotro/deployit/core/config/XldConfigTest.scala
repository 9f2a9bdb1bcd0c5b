/*
 * Parses one HOCON text that carries both in-process and external queue settings, and lets only
 * the in-process-worker flag differ between the two configs.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** XldConfig picks the task queue broker of the configured worker kind. */
class XldConfigTest {
  private def config(inProcess: Boolean) = new XldConfig(ConfigFactory.parseString(
    s"""xl.task.in-process-worker = $inProcess
       |xl.task.queue { name = q, archive-queue-name = a, backoff { timeout = 5000, attempts = 25 }
       |  in-process { maxDiskUsage = 90, shutdownTimeout = 1000 }
       |  external { jms-driver-classname = d, jms-url = "tcp://mq:61616", jms-username = u, jms-password = p } }""".stripMargin))

  @Test def inProcessOrExternalQueue(): Unit = {
    // In-process mode takes maxDiskUsage and shutdownTimeout; external mode takes the driver, URL,
    // user name and password, in that order.
    assertEquals(InProcessConfig(90, 1000), config(inProcess = true).taskQueue.queueConfig)
    assertEquals(ExternalConfig("d", "tcp://mq:61616", "u", "p"), config(inProcess = false).taskQueue.queueConfig)
    // hasExternalQueueConfig is true for the external config, whose JMS block is filled in.
    assertTrue(config(inProcess = false).hasExternalQueueConfig)
  }
}
