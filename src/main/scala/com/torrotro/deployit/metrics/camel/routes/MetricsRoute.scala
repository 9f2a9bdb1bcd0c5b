/*
 * Sets up a Camel route: metrics sent to direct:metrics are handed to a thread pool and logged at
 * INFO. Each body is rendered by the timingMetricsExchangeFormatter bean.
 */
package com.torrotro.deployit.metrics.camel.routes

import org.apache.camel.builder.RouteBuilder
import org.apache.camel.util.concurrent.ThreadPoolRejectedPolicy
import org.springframework.stereotype.Component

@Component
class MetricsRoute extends RouteBuilder {

  override def configure(): Unit = {
    from("direct", "metrics")
      .threads(10, 30, "metrics-processing-thread")
        .rejectedPolicy(ThreadPoolRejectedPolicy.CallerRuns)
        .keepAliveTime(30)
        .maxQueueSize(1000)
      .to("log", "com.torrotro.deployit.metrics.Metrics",
      Map(
        "level"               -> "INFO",
        "showBody"            -> true,
        "showBodyType"        -> false,
        "showExchangePattern" -> false,
        "exchangeFormatter"   -> "#timingMetricsExchangeFormatter"))
  }

}
