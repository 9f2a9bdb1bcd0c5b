/*
 * Binds the settings under the deploy.task prefix into a tree of mutable bean objects whose fields
 * start at the defaults written here, with Jackson annotations giving each field its kebab-case
 * key and leaving out null or empty values when the tree is serialized. The root class is also a
 * Spring configuration class, and its bean method turns the inProcessWorker flag into one
 * TaskQueueBrokerConfig built from either queue.inProcess or queue.external. The nested classes
 * group settings for the queue, steps, logging, dispatchers, and the task, scheduler and planner
 * actor systems. The bean method reads the fields when it runs, so it sees whatever values have
 * been bound by then.
 */
package com.torrotro.deployit.core.config

import java.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include
import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.{Bean, Configuration}

import scala.beans.BeanProperty

/**
 * NON_NULL here covers only the root's own fields, so nested classes set their own inclusion rule
 * or have none.
 */
@JsonInclude(Include.NON_NULL)
@Configuration
@ConfigurationProperties(prefix = "deploy.task")
class TaskerSystemProperties {
  // if true, the in-process queue settings are used for the task broker
  // if false, the external broker settings are used
  @JsonProperty("in-process-worker") @BeanProperty var inProcessWorker: Boolean = true

  // Maximum number of tasks that can be active at a given time.
  @JsonProperty("max-active-tasks") @BeanProperty var maxActiveTasks: Int = 100
  @JsonProperty("artifact-copy-strategy") @BeanProperty var artifactCopyStrategy: ArtifactCopyStrategy = new ArtifactCopyStrategy()

  @JsonProperty("recovery-dir") @BeanProperty var recoveryDir: String = "work"

  /**
   * Kept as duration text such as "10 minutes"; the bean method does not use it and passes
   * queue.inProcess.shutdownTimeout, a Long, instead.
   */
  @JsonProperty("shutdown-timeout") @BeanProperty var shutdownTimeout: String = "10 minutes"

  @JsonProperty("queue") @BeanProperty var queue: Queue = new Queue()
  @JsonProperty("step") @BeanProperty var step: Step = new Step()
  @JsonProperty("logger") @BeanProperty var logger: Logger = new Logger()
  @JsonProperty("system") @BeanProperty var taskSystem: TaskSystem = new TaskSystem()
  @JsonProperty("dispatchers") @BeanProperty var dispatchers: Dispatchers = new Dispatchers()
  @JsonProperty("scheduler") @BeanProperty var scheduler: SchedulerConfiguration = new SchedulerConfiguration()
  @JsonProperty("planner") @BeanProperty var planner: PlannerConfiguration = new PlannerConfiguration()

  /**
   * Chooses the broker settings from the flag. With defaults it returns InProcessConfig(100,
   * 600000). With the flag false it copies the four JMS strings, which stay null unless set,
   * because queue.external starts them as `_`.
   */
  @Bean
  def taskQueueBrokerConfig: TaskQueueBrokerConfig = {
    if (inProcessWorker) {
      return InProcessConfig(queue.inProcess.maxDiskUsage, queue.inProcess.shutdownTimeout)
    }

    ExternalConfig(queue.external.jmsDriverClassname, queue.external.jmsUrl, queue.external.jmsUsername, queue.external.jmsPassword)
  }
}

/**
 * Being sealed, its only subclasses are the two case classes below, so a match over them can be
 * checked for completeness.
 */
sealed abstract class TaskQueueBrokerConfig

case class InProcessConfig(maxDiskUsage: Int, shutdownTimeout: Long) extends TaskQueueBrokerConfig

case class ExternalConfig(jmsDriverClassname: String, url: String, username: String, password: String) extends TaskQueueBrokerConfig

/**
 * Each of the four dispatchers has its own class, so their defaults can differ even where the
 * fields look alike.
 */
class Dispatchers {
  @JsonProperty("state-management-dispatcher") @BeanProperty var stateManagementDispatcher: StateManagementDispatcher = new StateManagementDispatcher()
  @JsonProperty("step-dispatcher") @BeanProperty var stepDispatcher: StepDispatcher = new StepDispatcher()
  @JsonProperty("state-event-listener-dispatcher") @BeanProperty var stateEventListenerDispatcher: StateEventListenerDispatcher = new StateEventListenerDispatcher()
  @JsonProperty("archive-dispatcher") @BeanProperty var archiveDispatcher: ArchiveDispatcher = new ArchiveDispatcher()
}

/**
 * NON_EMPTY drops nulls and also empty strings and collections from the serialized form.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
class ArchiveDispatcher {
  @JsonProperty("type") @BeanProperty var dispatcherType: String = "Dispatcher"
  @JsonProperty("executor") @BeanProperty var executor: String = "fork-join-executor"
  @JsonProperty("throughput") @BeanProperty var throughput: Int = 100
  /**
   * `new { ... }` gives this field an inferred structural type, so its nested values are reached
   * only through this field's getter and setter. In Akka's fork-join settings, which these keys
   * mirror, threads are ceil(cores × factor) clamped to min and max: on 4 cores that is 8, within
   * 2 to 16.
   */
  @JsonProperty("fork-join-executor") @BeanProperty var forkjoinExecutor = new {
    @JsonProperty("parallelism-min") @BeanProperty var parallelismMin: Int = 2
    @JsonProperty("parallelism-factor") @BeanProperty var parallelismFactor: Double = 2.0
    @JsonProperty("parallelism-max") @BeanProperty var parallelismMax: Int = 16
  }

}

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class StateEventListenerDispatcher {
  @JsonProperty("type") @BeanProperty var dispatcherType: String = "Dispatcher"
  @JsonProperty("executor") @BeanProperty var executor: String = "fork-join-executor"
  @JsonProperty("throughput") @BeanProperty var throughput: Int = 100
  @JsonProperty("fork-join-executor") @BeanProperty var forkjoinExecutor = new {
    @JsonProperty("parallelism-min") @BeanProperty var parallelismMin: Int = 2
    @JsonProperty("parallelism-factor") @BeanProperty var parallelismFactor: Double = 2.0
    @JsonProperty("parallelism-max") @BeanProperty var parallelismMax: Int = 16
  }

}

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class StepDispatcher {
  @JsonProperty("type") @BeanProperty var dispatcherType: String = "Dispatcher"
  @JsonProperty("executor") @BeanProperty var executor: String = "thread-pool-executor"
  @JsonProperty("throughput") @BeanProperty var throughput: Int = 100
  /**
   * Min and max are both 32, so under Akka's clamping the factor has no effect: 4 cores × 3.0 = 12
   * is raised to 32.
   */
  @JsonProperty("thread-pool-executor") @BeanProperty var threadPoolExecutor = new {
    @JsonProperty("core-pool-size-min") @BeanProperty var corePoolSizeMin: Int = 32
    @JsonProperty("core-pool-size-factor") @BeanProperty var corePoolSizeFactor: Double = 3.0
    @JsonProperty("core-pool-size-max") @BeanProperty var corePoolSizeMax: Int = 32
    // In Akka's thread-pool settings, -1 makes the task queue unbounded.
    @JsonProperty("task-queue-size") @BeanProperty var taskQueueSize: Int = -1
  }

}

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class StateManagementDispatcher {
  @JsonProperty("type") @BeanProperty var dispatcherType: String = "Dispatcher"
  @JsonProperty("executor") @BeanProperty var executor: String = "fork-join-executor"
  @JsonProperty("throughput") @BeanProperty var throughput: Int = 100
  @JsonProperty("fork-join-executor") @BeanProperty var forkjoinExecutor = new {
    // Larger bounds than the other fork-join dispatchers: on 4 cores 4 × 2.0 = 8 meets the
    // minimum, and the cap is 32.
    @JsonProperty("parallelism-min") @BeanProperty var parallelismMin: Int = 8
    @JsonProperty("parallelism-factor") @BeanProperty var parallelismFactor: Double = 2.0
    @JsonProperty("parallelism-max") @BeanProperty var parallelismMax: Int = 32
  }

}

class TaskSystem {
  @JsonProperty("akka") @BeanProperty var akka: SystemAkka = new SystemAkka()
}

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class SystemAkka {
  /**
   * List.of gives an unmodifiable list, so changing this default means assigning a new list, not
   * adding to this one.
   */
  @JsonProperty("loggers") @BeanProperty var loggers: util.List[String] = util.List.of("akka.event.slf4j.Slf4jLogger")
  @JsonProperty("loglevel") @BeanProperty var loglevel: String = "INFO"
  @JsonProperty("extensions") @BeanProperty var extensions: util.List[String] = util.List.of()
  /**
   * Switches are the strings "on"/"off", not Booleans, here and in the debug settings below.
   */
  @JsonProperty("jvm-exit-on-fatal-error") @BeanProperty var jvmExitOnFatalError: String = "on"
  @JsonProperty("actor") @BeanProperty var actor: SystemAkkaActor = new SystemAkkaActor()
}

class SystemAkkaActor {
  @JsonProperty("debug") @BeanProperty var debug: SystemAkkaActorDebug = new SystemAkkaActorDebug()
}

class SystemAkkaActorDebug {
  @JsonProperty("receive") @BeanProperty var receive: String = "on"
  @JsonProperty("autoreceive") @BeanProperty var autoReceive: String = "on"
  @JsonProperty("lifecycle") @BeanProperty var lifecycle: String = "on"
}

class ArtifactCopyStrategy {
  @JsonProperty("autodetect") @BeanProperty var autodetect: Boolean = false
}

class Logger {
  /**
   * The uri starts as null and Logger has no inclusion rule, so an unset uri is written as null
   * when serialized.
   */
  @JsonProperty("elastic") @BeanProperty var elastic = new {
    // uri to an elastic instance
    @JsonProperty("uri") @BeanProperty var uri: String = null
    @JsonProperty("index") @BeanProperty var index: String = "xld-log"
  }
}

class Step {
  /**
   * Retries span 4320 × 5 seconds = 21600 seconds, which is 6 hours, the same as run-timeout.
   */
  @JsonProperty("execution-threads") @BeanProperty var executionThreads: Int = 32
  @JsonProperty("retry-delay") @BeanProperty var retryDelay: String = "5 seconds"
  @JsonProperty("run-timeout") @BeanProperty var runTimeout: String = "6 hours"
  @JsonProperty("max-retry-number") @BeanProperty var maxRetryNumber: Int = 4320
  @JsonProperty("on-copy-artifact") @BeanProperty var onCopyArtifact: OnCopyArtifact = new OnCopyArtifact()
}

class OnCopyArtifact {
  @JsonProperty("enable-retry") @BeanProperty var enableRetry: Boolean = true
}

/**
 * Unlike the other classes, its keys are camelCase, so configuration must spell them maxDiskUsage
 * and shutdownTimeout.
 */
class InProcess {
  @JsonProperty("maxDiskUsage") @BeanProperty var maxDiskUsage: Int = 100
  /**
   * A plain number rather than duration text; this is the value InProcessConfig receives.
   */
  @JsonProperty("shutdownTimeout") @BeanProperty var shutdownTimeout: Long = 600000
}

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class Queue {
  // The name of the task queue
  @JsonProperty("name") @BeanProperty var name: String = "xld-tasks-queue"
  // The name of the archive queue
  @JsonProperty("archive-queue-name") @BeanProperty var archiveQueueName: String = "xld-archive-queue"
  @JsonProperty("in-process") @BeanProperty var inProcess: InProcess = new InProcess()
  /**
   * Both values sit under the key backoff, but their getters are getBackoffAttempts and
   * getBackoffTimeout.
   */
  @JsonProperty("backoff") @BeanProperty var backOff = new {
    @JsonProperty("attempts") @BeanProperty var backoffAttempts: Int = 25
    @JsonProperty("timeout") @BeanProperty var backoffTimeout: Int = 5000
  }
  //the following properties are only used when inProcessWorker is false
  @JsonProperty("external") @BeanProperty var external = new {
    @JsonProperty("jms-driver-classname") @BeanProperty var jmsDriverClassname: String = _
    @JsonProperty("jms-url") @BeanProperty var jmsUrl: String = _
    @JsonProperty("jms-username") @BeanProperty var jmsUsername: String = _
    @JsonProperty("jms-password") @BeanProperty var jmsPassword: String = _
    @JsonProperty("artemis") @BeanProperty var artemis = new {
      // the address to bind to
      @JsonProperty("local-bind-address") @BeanProperty var localBindAddress: String = _
      // the port to bind to
      @JsonProperty("local-bind-port") @BeanProperty var localBindPortPath: Int = _
    }
  }

}

class SchedulerConfiguration {
  @JsonProperty("system") @BeanProperty var system: SchedulerSystem = new SchedulerSystem()
}

class SchedulerSystem {
  @JsonProperty("akka") @BeanProperty var akka: SchedulerSystemAkka = new SchedulerSystemAkka()
}

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class SchedulerSystemAkka {
  /**
   * Scheduler system settings add daemonic and a tick-duration and leave out the actor debug
   * switches of the task system.
   */
  @JsonProperty("daemonic") @BeanProperty var daemonic: Boolean = true
  @JsonProperty("loggers") @BeanProperty var loggers: util.List[String] = util.List.of("akka.event.slf4j.Slf4jLogger")
  @JsonProperty("loglevel") @BeanProperty var loglevel: String = "INFO"
  @JsonProperty("scheduler") @BeanProperty var scheduler: SchedulerSystemAkkaScheduler = new SchedulerSystemAkkaScheduler()
}

class SchedulerSystemAkkaScheduler {
  /**
   * Kept as text with a unit suffix, like the other durations.
   */
  @JsonProperty("tick-duration") @BeanProperty var tickDuration: String = "1000ms"
}

class PlannerConfiguration {
  @JsonProperty("file-watch") @BeanProperty var fileWatch: FileWatchConfiguration = new FileWatchConfiguration()
  @JsonProperty("registries") @BeanProperty var registries: PlannerRegistries = new PlannerRegistries()
  @JsonProperty("system") @BeanProperty var system: PlannerSystem = new PlannerSystem()
}

class FileWatchConfiguration {
  @JsonProperty("interval") @BeanProperty var interval: String = "1 second"
}

class PlannerRegistries {
  /**
   * The key is the capitalized "Dispatcher", unlike the lower-case keys elsewhere.
   */
  @JsonProperty("Dispatcher") @BeanProperty var dispatcher: PlannerRegistryDispatcher = new PlannerRegistryDispatcher()
  /**
   * The field corePoolSizeFactor is bound under the key timeout, so it holds duration text such as
   * "1 minute".
   */
  @JsonProperty("timeout") @BeanProperty var corePoolSizeFactor: String = "1 minute"
}

class PlannerRegistryDispatcher {
  @JsonProperty("executor") @BeanProperty var executor: String = "thread-pool-executor"
  @JsonProperty("thread-pool-executor") @BeanProperty var threadPoolExecutor: PlannerRegistryDispatcherThread = new PlannerRegistryDispatcherThread()
  @JsonProperty("throughput") @BeanProperty var throughput: Int = 100
  @JsonProperty("type") @BeanProperty var dispatcherType: String = "Dispatcher"
}

class PlannerRegistryDispatcherThread {
  /**
   * Min and max are both 10, so under Akka's clamping the pool stays at 10 whatever the core
   * count; the factor is an Int here, not a Double.
   */
  @JsonProperty("core-pool-size-factor") @BeanProperty var corePoolSizeFactor: Int = 2
  @JsonProperty("core-pool-size-max") @BeanProperty var corePoolSizeMax: Int = 10
  @JsonProperty("core-pool-size-min") @BeanProperty var corePoolSizeMin: Int = 10
}

class PlannerSystem {
  @JsonProperty("akka") @BeanProperty var akka: PlannerSystemAkka = new PlannerSystemAkka()
}

class PlannerSystemAkka {
  /**
   * This class has no inclusion rule, so nulls and empty lists are serialized as they are.
   */
  @JsonProperty("loggers") @BeanProperty var loggers: util.List[String] = util.List.of("akka.event.slf4j.Slf4jLogger")
  @JsonProperty("loglevel") @BeanProperty var loglevel: String = "INFO"
}
