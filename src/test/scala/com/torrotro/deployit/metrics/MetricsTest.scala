/*
 * Checks that the metrics setup, started from a Spring context of its Camel, instrumentation and
 * configuration beans, times calls to TimedWork.work and logs each timing to the metrics logger.
 * The test attaches an in-memory list appender to that logger. It then calls the method until a
 * log line in the timing format appears or 20 seconds pass, and closes the context either way.
 */
package com.torrotro.deployit.metrics

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Logger => LogbackLogger}
import ch.qos.logback.core.read.ListAppender
import com.torrotro.deployit.metrics.aop.advice.DefaultJoinPointMatcherService
import com.torrotro.deployit.metrics.aop.instrument.{ByteBuddyAOPInstrumenter, ClasspathAspectResolver}
import com.torrotro.deployit.metrics.camel.CamelBeansHolder
import com.torrotro.deployit.metrics.camel.config.CamelContextConfiguration
import com.torrotro.deployit.metrics.camel.routes.{MetricsRoute, TimingMetricsExchangeFormatter}
import com.torrotro.deployit.metrics.config.MetricsBootstrapper
import com.torrotro.deployit.metrics.config.pureconfig.{ClasspathPureconfigResourceResolver, PureconfigMetricsConfigurationReader}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.AnnotationConfigApplicationContext

import scala.jdk.CollectionConverters._

/**
 * Sleeps so each call has a measurable duration. It returns a fixed value, which shows the timed
 * call still gives its result.
 */
class TimedWork {
  def work(): Int = { Thread.sleep(5); 42 }
}

class MetricsTest {
  @Test def listedClassIsTimedIntoTheMetricsLog(): Unit = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    LoggerFactory.getLogger("com.torrotro.deployit.metrics.Metrics").asInstanceOf[LogbackLogger].addAppender(appender)
    val context = new AnnotationConfigApplicationContext(classOf[CamelContextConfiguration], classOf[CamelBeansHolder],
      classOf[MetricsRoute], classOf[TimingMetricsExchangeFormatter], classOf[MetricsBootstrapper], classOf[ByteBuddyAOPInstrumenter],
      classOf[DefaultJoinPointMatcherService], classOf[ClasspathAspectResolver], classOf[PureconfigMetricsConfigurationReader],
      classOf[ClasspathPureconfigResourceResolver])
    try {
      // Matches the whole formatted message: group timing, the fully qualified method name, and a
      // duration in whole milliseconds.
      val timed = "group: \\[timing], name: \\[com.torrotro.deployit.metrics.TimedWork.work], duration: \\[\\d+ ms]"
      def logged = appender.list.asScala.exists(_.getFormattedMessage.matches(timed))
      val deadline = System.currentTimeMillis + 20000
      // Calls are repeated because a timing line may appear only some time after the context has
      // started. Each pass also checks that the result is still 42.
      while (!logged && System.currentTimeMillis < deadline) { assertEquals(42, new TimedWork().work()); Thread.sleep(50) }
      // On timeout the failure message lists every captured log line.
      assertTrue(logged, appender.list.asScala.map(_.getFormattedMessage).mkString("\n"))
    } finally context.close()
  }
}
