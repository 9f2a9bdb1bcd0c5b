/*
 * Reads the "metrics" section of a named resource into MetricsConfig, using the injected resolver
 * to find the source and pureconfig's derived readers to decode it. The two hints choose
 * AdviceSpec and MethodJoinPoint subtypes from a "type" field.
 */
package com.torrotro.deployit.metrics.config.pureconfig

import com.torrotro.deployit.metrics.config.MetricsConfigurationReader
import com.torrotro.deployit.metrics.config.model.{AdviceSpec, MethodJoinPoint, MetricsConfig}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import pureconfig.generic.FieldCoproductHint
import pureconfig.generic.auto._

@Autowired
@Service
class PureconfigMetricsConfigurationReader(resourceResolver: PureconfigResourceResolver) extends MetricsConfigurationReader {
  // the "type" field holds the subclass name without its "BasedAdviceSpec" suffix
  implicit private val adviceSpecCoproductHint = new FieldCoproductHint[AdviceSpec]("type") {
    // The 15-character suffix is cut and defaultMapping kebab-cases the rest, so
    // FooBarBasedAdviceSpec expects type = foo-bar.
    override def fieldValue(name: String) = FieldCoproductHint.defaultMapping(name.take(name.length - "BasedAdviceSpec".length))
  }

  // the "type" field holds the subclass name without its "JoinPoint" suffix
  implicit private val methodJoinPointCoproductHint = new FieldCoproductHint[MethodJoinPoint]("type") {
    override def fieldValue(name: String) = FieldCoproductHint.defaultMapping(name.take(name.length - "JoinPoint".length))
  }

  /**
   * A missing resource yields None, but a resource that fails to decode throws rather than
   * returning None.
   */
  override def read(fileName: String): Option[MetricsConfig] = resourceResolver.resolve(fileName) flatMap { config =>
    config.at("metrics").load[MetricsConfig].left.map { errors =>
      throw new IllegalArgumentException("Config doesn't conform to the desired schema. Details: " + errors.prettyPrint())
    }.toOption
  }
}
