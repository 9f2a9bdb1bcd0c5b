/*
 * Contract for turning an advice specification into class names and a join point.
 */
package com.torrotro.deployit.metrics.aop.instrument

import com.torrotro.deployit.metrics.config.model.{ AdviceSpec, ResolvedAdvice }

trait AspectResolver {

  def resolve(adviceSpec: AdviceSpec): ResolvedAdvice

}
