/*
 * Byte Buddy advice that times each advised method. The entry hook returns a Metrics value
 * carrying the start time, and Byte Buddy passes it to the exit hook. The exit hook adds the end
 * time and the elapsed milliseconds, then sends the result through the shared Camel producer
 * template.
 */
package com.torrotro.deployit.metrics.aop.advice.kind

import java.lang.reflect.Method

import grizzled.slf4j.Logging
import net.bytebuddy.asm.Advice.{Enter, Origin}
import net.bytebuddy.asm.Advice
import org.joda.time._
import com.torrotro.deployit.metrics.camel.CamelBeansHolder
import com.torrotro.deployit.metrics.camel.model.Metrics

class TimingAdvice {

}

object TimingAdvice extends Logging {
  val END_DATE_TIME_ATTRIBUTE = "end"
  val DURATION_ATTRIBUTE = "duration"

  @Advice.OnMethodEnter
  def enter (@Origin method: Method): Metrics = {
    // getCanonicalName is null for anonymous and local classes, so for those the generic method
    // signature becomes the identifier.
    val identifier = Option(method.getDeclaringClass.getCanonicalName).map(_ + "." + method.getName).getOrElse(method.toGenericString)
    Metrics("timing", identifier, new DateTime(), Map())
  }

  /**
   * onThrowable makes the exit hook run when the method throws as well, so failed calls are timed
   * too.
   */
  @Advice.OnMethodExit(onThrowable = classOf[Throwable])
  def exit(@Enter metrics: Metrics): Unit = {
    val stop = new DateTime
    val attributes = metrics.attributes ++ Map(END_DATE_TIME_ATTRIBUTE -> stop, DURATION_ATTRIBUTE -> new Duration(metrics.timestamp, stop).getMillis)
    val finalMetrics = metrics.copy(attributes = attributes)
    CamelBeansHolder.metricsProducerTemplate.sendBody(finalMetrics)
  }
}
