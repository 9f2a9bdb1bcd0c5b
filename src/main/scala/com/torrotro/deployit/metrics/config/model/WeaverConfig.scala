/*
 * Holds a list of advice specs and an enabled flag that defaults to true.
 */
package com.torrotro.deployit.metrics.config.model

case class WeaverConfig(advices: List[AdviceSpec], enabled: Boolean = true)
