/*
 * Supplies a Spring task scheduler with five threads, named with the sourceSyncScheduler prefix,
 * on which the periodic sync jobs run.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.scheduler

import org.springframework.context.annotation.Bean
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.stereotype.Component

@Component
class SourceSyncSchedulerThreadpool {
  private val THREAD_POOL_NAME = "sourceSyncScheduler";
  private val THREAD_POOL_SIZE = 5;

  /**
   * Spring names this bean after the method, and SourceSyncScheduler's qualifier asks for that
   * name, so renaming the method breaks the injection.
   */
  @Bean def threadPoolTaskScheduler = {
    val threadPoolTaskScheduler = new ThreadPoolTaskScheduler()
    threadPoolTaskScheduler.setPoolSize(THREAD_POOL_SIZE)
    threadPoolTaskScheduler.setThreadNamePrefix(THREAD_POOL_NAME)
    threadPoolTaskScheduler
  }
}
