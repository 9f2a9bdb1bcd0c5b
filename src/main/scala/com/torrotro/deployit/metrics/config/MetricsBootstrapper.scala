/*
 * Reads metrics.conf through the configuration reader. If the file is found and its weaver section
 * is enabled, the AOP instrumenter weaves TimingAdvice. Otherwise bootstrap only logs why nothing
 * was done.
 */
package com.torrotro.deployit.metrics.config

import com.torrotro.deployit.metrics.aop.advice.kind.TimingAdvice
import com.torrotro.deployit.metrics.aop.instrument.AOPInstrumenter
import com.torrotro.deployit.metrics.config.model.WeaverConfig
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@Autowired class MetricsBootstrapper(configurationReader: MetricsConfigurationReader, aopInstrumenter: AOPInstrumenter) extends Logging {

  /**
   * A config that is present but has the weaver disabled gives the same result as no config:
   * nothing is instrumented, only logged.
   */
  private def enableAOPMetrics(config: WeaverConfig): Unit = {
    if (config.enabled) {
      info("Applying AOP metrics instrumentation...")
      aopInstrumenter.instrument(config, classOf[TimingAdvice])
    } else {
      info("AOP metrics are disabled")
    }
  }

  def bootstrap(): Unit = {
    configurationReader.read("metrics.conf") match {
      case Some(config) =>
        info("Enabling metrics support")
        enableAOPMetrics(config.weaver)
      case None         => info("No metrics config has been found")
    }
  }

}
