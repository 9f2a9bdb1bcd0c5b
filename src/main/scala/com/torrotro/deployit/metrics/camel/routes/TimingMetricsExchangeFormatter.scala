/*
 * Turns a logged exchange into one line of text. A Metrics body becomes its group, name and
 * duration, and any other body becomes its toString.
 */
package com.torrotro.deployit.metrics.camel.routes

import com.torrotro.deployit.metrics.aop.advice.kind.TimingAdvice
import com.torrotro.deployit.metrics.camel.model.Metrics
import org.apache.camel.Exchange
import org.apache.camel.spi.ExchangeFormatter
import org.springframework.stereotype.Component

object TimingMetricsExchangeFormatter {

  val DEFAULT_DURATION = "unknown"

}

@Component
class TimingMetricsExchangeFormatter extends ExchangeFormatter {

  import TimingMetricsExchangeFormatter._

  override def format(exchange: Exchange): String = exchange.getIn.getBody match {
    case Metrics(group, name, _, attributes) =>
      // The duration shows as "unknown" when the attribute is missing or is not a Long. For
      // example, 42L gives "duration: [42 ms]".
      val duration = attributes.get(TimingAdvice.DURATION_ATTRIBUTE).map {
        case duration: Long => duration.toString
        case _              => DEFAULT_DURATION
      }.getOrElse(DEFAULT_DURATION)
      s"group: [$group], name: [$name], duration: [$duration ms]"
    case other => other.toString
  }

}
