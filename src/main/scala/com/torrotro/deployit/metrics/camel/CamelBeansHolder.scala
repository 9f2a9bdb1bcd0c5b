package com.torrotro.deployit.metrics.camel

import javax.annotation.PostConstruct
import org.apache.camel.{EndpointInject, ProducerTemplate}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.annotation.meta.{field, param}

object CamelBeansHolder {
  /**
   * Stays null until memorize runs, so callers reaching it earlier get null.
   */
  var metricsProducerTemplate: ProducerTemplate = _
}

/**
 * Memorizes the metrics producer template in a static field
 * so that it can be used later by non-Camel code.
 */
@Component
@Autowired
class CamelBeansHolder(
  @(EndpointInject @field @param)("direct:metrics") private[this] val producerTemplate: ProducerTemplate
) {

  @PostConstruct
  def memorize(): Unit = {
    // Runs once after injection, copying the direct:metrics template to the static field.
    CamelBeansHolder.metricsProducerTemplate = producerTemplate
  }
}
