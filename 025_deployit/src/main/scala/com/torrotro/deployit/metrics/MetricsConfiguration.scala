/*
 * Makes Spring's annotation-driven metrics record into the task registry of the injected
 * XldMetricRegistry. It then publishes that registry and the shared Jetty registry over JMX, each
 * under its own domain. Spring reads getMetricRegistry, and configureReporters starts one JMX
 * reporter per registry.
 */
package com.torrotro.deployit.metrics

import java.util.concurrent.TimeUnit

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.jmx.JmxReporter
import com.ryantenney.metrics.spring.config.annotation.{EnableMetrics, MetricsConfigurerAdapter}
import com.torrotro.deployit.metrics.JettyMetricRegistry._
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration

@Configuration
@EnableMetrics(proxyTargetClass = true)
class MetricsConfiguration(@Autowired val xldMetricRegistry: XldMetricRegistry) extends MetricsConfigurerAdapter {

  /**
   * Metrics from annotated beans go into the injected task registry rather than a newly created
   * one.
   */
  override def getMetricRegistry(): MetricRegistry = xldMetricRegistry.taskMetricRegistry

  override def configureReporters(metricRegistry: MetricRegistry) {
    reportMetricsToJMX(xldMetricRegistry.taskMetricRegistry, xldMetricRegistry.XLD_METRICS_DOMAIN)
    reportMetricsToJMX(jettyMetricRegistry, JETTY_METRICS_DOMAIN)
  }

  private def reportMetricsToJMX(registry: MetricRegistry, domain: String): Unit = {
    // The reporter is registered with the adapter, then started, and reports rates per second.
    registerReporter(JmxReporter.forRegistry(registry).inDomain(domain).convertRatesTo(TimeUnit.SECONDS).build()).asInstanceOf[JmxReporter].start()
  }
}
