/*
 * Hooks metrics bootstrapping into Camel startup by registering a listener on the Spring-built
 * Camel context that calls the injected bootstrapper.
 */
package com.torrotro.deployit.metrics.camel.config

import com.torrotro.deployit.metrics.config.MetricsBootstrapper
import org.apache.camel.CamelContext
import org.apache.camel.spring.javaconfig.CamelConfiguration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration

@Configuration
@Autowired
class CamelContextConfiguration(private[this] val metricsBootstrapper: MetricsBootstrapper)
  extends CamelConfiguration {

  override def setupCamelContext(camelContext: CamelContext): Unit = {
    camelContext.addStartupListener { (_, alreadyStarted) =>
      // Skips the call when Camel reports the context was already started, so bootstrapping runs
      // only on a fresh start.
      if (!alreadyStarted) {
        metricsBootstrapper.bootstrap()
      }
    }
  }
}
