/*
 * Spring configuration that builds the thread pools used for websocket work and combines them into
 * one task scheduler. The executor and the scheduled pool both read their sizing from XldConfig's
 * WebSocketConfig. The scheduler bean picks them up by the qualifier names websocketsExecutor and
 * websocketsSchedulerExecutor. Renaming either bean method therefore means changing its Qualifier
 * string too.
 */
package com.torrotro.deployit.core.rest.websockets

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import com.torrotro.deployit.core.config.XldConfig
import com.torrotro.deployit.core.websockets.ThreadPoolTaskExecutor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler
import org.springframework.scheduling.concurrent.CustomizableThreadFactory

@Configuration
class StreamingAppConfig {
  /**
   * Spring calls shutdown on this executor when the context closes, so its threads do not outlive
   * the application.
   */
  @Bean(destroyMethod = "shutdown")
  @Autowired
  def websocketsExecutor(xldConfig: XldConfig): ThreadPoolTaskExecutor = {
    val threadPoolTaskExecutor: ThreadPoolTaskExecutor = new ThreadPoolTaskExecutor()
    // Each setting is read from WebSocketConfig, so every value comes from configuration rather
    // than code.
    threadPoolTaskExecutor.setCorePoolSize(xldConfig.WebSocketConfig().corePoolSize())
    threadPoolTaskExecutor.setMaxPoolSize(xldConfig.WebSocketConfig().maxPoolSize())
    threadPoolTaskExecutor.setDaemon(xldConfig.WebSocketConfig().daemon())
    threadPoolTaskExecutor.setKeepAliveSeconds(xldConfig.WebSocketConfig().keepAliveSeconds())
    threadPoolTaskExecutor.setQueueCapacity(xldConfig.WebSocketConfig().queueCapacity())
    // The prefix makes these worker threads easy to tell apart from the scheduler threads in
    // thread dumps.
    threadPoolTaskExecutor.setThreadNamePrefix("Websockets-Executor-")
    threadPoolTaskExecutor
  }

  @Bean(destroyMethod = "shutdown")
  @Autowired
  def websocketsSchedulerExecutor(xldConfig: XldConfig): ScheduledExecutorService =
    // The scheduled pool reuses corePoolSize, so one setting sizes both pools; a corePoolSize of 4
    // gives 4 scheduler threads.
    Executors.newScheduledThreadPool(
      xldConfig.WebSocketConfig().corePoolSize(),
      new CustomizableThreadFactory("Websockets-Scheduler-")
    )

  // Task scheduler built from the websockets executor and scheduler executor beans
  @Bean
  @Autowired
  def websocketsScheduler(
                           @Qualifier("websocketsExecutor")
                           threadPoolTaskExecutor: ThreadPoolTaskExecutor,
                           @Qualifier("websocketsSchedulerExecutor")
                           scheduledExecutorService: ScheduledExecutorService
                         ): ConcurrentTaskScheduler = new ConcurrentTaskScheduler(threadPoolTaskExecutor, scheduledExecutorService)
}
