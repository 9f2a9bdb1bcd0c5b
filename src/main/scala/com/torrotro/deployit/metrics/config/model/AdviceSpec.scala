/*
 * Configuration model in which every advice spec names a method join point, and is either
 * package-based with optional package or class exclusions, or class-based with none.
 */
package com.torrotro.deployit.metrics.config.model

/**
 * whitelists classes/methods
 */
sealed trait AdviceSpec {
  val name: String
  val joinPoint: MethodJoinPoint
}

/**
 * Each list defaults to None when omitted.
 */
case class Excludes(packages: Option[List[String]] = None, classes: Option[List[String]] = None)

case class PackageBasedAdviceSpec(name: String, joinPoint: MethodJoinPoint, exclude: Option[Excludes]) extends AdviceSpec

case class ClassBasedAdviceSpec(name: String, joinPoint: MethodJoinPoint) extends AdviceSpec
