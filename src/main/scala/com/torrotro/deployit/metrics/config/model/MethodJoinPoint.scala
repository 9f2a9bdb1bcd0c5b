/*
 * Selects methods either by one pattern string or by an explicit list of method names.
 */
package com.torrotro.deployit.metrics.config.model

sealed trait MethodJoinPoint

case class MethodPatternJoinPoint(pattern: String) extends MethodJoinPoint

case class MethodListJoinPoint(list: List[String]) extends MethodJoinPoint
