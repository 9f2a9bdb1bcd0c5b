/*
 * Pairs one method join point with a list of class names.
 */
package com.torrotro.deployit.metrics.config.model

case class ResolvedAdvice(joinPoint: MethodJoinPoint, classNames: List[String])
