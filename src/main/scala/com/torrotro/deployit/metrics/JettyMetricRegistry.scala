/*
 * Holds one process-wide Jetty metric registry and its JMX domain name.
 */
package com.torrotro.deployit.metrics

import com.codahale.metrics.MetricRegistry

object JettyMetricRegistry {
  val jettyMetricRegistry = new MetricRegistry()
  val JETTY_METRICS_DOMAIN = "com.torrotro.jetty.metrics"
}
