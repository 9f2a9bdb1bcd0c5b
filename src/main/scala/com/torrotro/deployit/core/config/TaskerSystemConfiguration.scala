/*
 * Binds the deploy.task properties into mutable bean fields, each with a default used when the
 * property is absent, with related settings grouped into nested objects such as queue, step,
 * scheduler and planner. The same field names double as JSON keys via the JsonProperty
 * annotations, and null fields are left out of serialized output. The one bean method turns the
 * worker mode and the queue settings into the broker configuration the task queue uses.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.{Bean, Configuration}

import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties(prefix = "deploy.task")
@JsonInclude(JsonInclude.Include.NON_NULL)
class TaskerSystemConfiguration {
  @BeanProperty
  @JsonProperty("in-process-worker")
  var inProcessWorker: Boolean = true

  @BeanProperty
  @JsonProperty("max-active-tasks")
  var maxActiveTasks: Int = 100

  @BeanProperty
  @JsonProperty("artifact-copy-strategy")
  var artifactCopyStrategy: ArtifactCopyStrategy = new ArtifactCopyStrategy

  @BeanProperty
  @JsonProperty("in-process")
  var inProcess: InProcess = new InProcess

  @BeanProperty
  @JsonProperty("recovery-dir")
  var recoveryDir: String = "work"

  @BeanProperty
  @JsonProperty("shutdown-timeout")
  var shutdownTimeout: String = "10 minutes"

  @BeanProperty
  @JsonProperty("queue")
  var queue: Queue = new Queue

  @BeanProperty
  @JsonProperty("step")
  var step: Step = new Step

  @BeanProperty
  @JsonProperty("logger")
  var logger: Logger = new Logger

  @BeanProperty
  @JsonProperty("system")
  var taskSystem: TaskSystem = new TaskSystem

  @BeanProperty
  @JsonProperty("dispatchers")
  var dispatchers: Dispatchers = new Dispatchers

  @BeanProperty
  @JsonProperty("scheduler")
  var scheduler: SchedulerConfiguration  = new SchedulerConfiguration

  @BeanProperty
  @JsonProperty("planner")
  var planner: PlannerConfiguration = new PlannerConfiguration

  @Bean
  def taskQueueBrokerConfig: TaskQueueBrokerConfig = {
    // Reads the fields when Spring calls it: with the default true it builds an in-process config
    // from queue.inProcess, otherwise an external JMS config from queue.external.
    if (inProcessWorker)
      new InProcessConfig(
        queue.inProcess.maxDiskUsage,
        queue.inProcess.shutdownTimeout
      )
    else
      new ExternalConfig(
        queue.external.jmsDriverClassname,
        queue.external.jmsUrl,
        queue.external.jmsUsername,
        queue.external.jmsPassword
      )
  }
}
