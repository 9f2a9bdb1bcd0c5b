package com.torrotro.deployit.core.config

import java.util.concurrent.TimeUnit

import com.fasterxml.jackson.annotation.JsonProperty
import com.torrotro.deployit.converter.HoconDurationConverter
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

import scala.beans.BeanProperty

@Component
@ConfigurationProperties(prefix = "xl.server.events")
class EventsConfiguration {

  /**
   * Provides the name of the queue that is used for CI changed events.
    */
  @JsonProperty("cis-changed-queue-name")
  @Value("${cis-changed-queue-name:xld-cis-changed}")
  @BeanProperty var cisChangedQueueName: String = _

  /**
   * Determine how long events stay valid, as a HOCON duration
    */
  @JsonProperty("time-to-live")
  @Value("${time-to-live:5 minutes}")
  @BeanProperty var timeToLive: String = _

  /**
   * Converts the HOCON duration text to milliseconds, so the default "5 minutes" yields 300000.
   */
  def getTimeToLiveInMillis: Long = HoconDurationConverter.convert(timeToLive, TimeUnit.MILLISECONDS)
}
