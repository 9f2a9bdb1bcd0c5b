/*
 * Binds deploy.task properties to fields, each with a fallback default, and publishes one broker
 * configuration bean whose variant depends on the in-process worker flag.
 */
package com.torrotro.deployit.core.config

import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.beans.factory.annotation.Value

@Configuration
class TaskConfiguration {
  @Value("${deploy.task.queue.name:xld-tasks-queue}")
  var queueName: String = _

  @Value("${deploy.task.queue.archive-queue-name:xld-archive-queue}")
  var archiveQueueName: String = _

  @Value("${deploy.task.queue.backoff.timeout:1000}")
  var backoffTimeout: Int = _

  @Value("${deploy.task.queue.backoff.attempts:25}")
  var backoffAttempts: Int = _

  /**
   * These fields are set by Spring field injection after construction, so the bean method below
   * reads injected values, not the underscore initial values.
   */
  @Value("${deploy.task.in-process-worker:true}")
  var inProcessTaskEngine: Boolean = _

  @Value("${deploy.task.in-process.maxDiskUsage:100}")
  var maxDiskUsage: Int = _

  @Value("${deploy.task.in-process.shutdownTimeout:60000}")
  var shutdownTimeout:Long = _

  @Value("${deploy.task.queue.external.jms-driver-classname:@null}")
  var jmsDriverClassname: String = _

  @Value("${deploy.task.queue.external.jms-url:@null}")
  var jmsUrl: String = _

  @Value("${deploy.task.queue.external.jms-username:@null}")
  var jmsUsername: String = _

  @Value("${deploy.task.queue.external.jms-password:@null}")
  var jmsPassword: String = _

  @Bean
  def taskQueueBrokerConfig: TaskQueueBrokerConfig = {
    // With the flag true, which is its default, only disk usage and shutdown timeout are used and
    // the JMS fields are ignored.
    if (inProcessTaskEngine) {
      InProcessConfig(maxDiskUsage, shutdownTimeout)
    } else {
      // Otherwise the four JMS settings pass through as bound, so any left unset arrive as their
      // placeholder default string.
      ExternalConfig(jmsDriverClassname, jmsUrl, jmsUsername, jmsPassword)
    }
  }
}
