/*
 * Contract for weaving an advice class into the methods selected by a weaver configuration.
 */
package com.torrotro.deployit.metrics.aop.instrument

import com.torrotro.deployit.metrics.config.model.WeaverConfig

import scala.concurrent.Future

trait AOPInstrumenter {

  def instrument(weaverConfig: WeaverConfig, adviceClass: Class[_]): Option[Future[List[Unit]]]

}
