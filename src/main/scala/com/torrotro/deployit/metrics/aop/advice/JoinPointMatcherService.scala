/*
 * Contract for turning a configured method join point into a Byte Buddy matcher over method
 * descriptions.
 */
package com.torrotro.deployit.metrics.aop.advice

import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.matcher.ElementMatcher
import com.torrotro.deployit.metrics.config.model.MethodJoinPoint

trait JoinPointMatcherService {
  def build(joinPoint: MethodJoinPoint): ElementMatcher[_ >: MethodDescription]

}
