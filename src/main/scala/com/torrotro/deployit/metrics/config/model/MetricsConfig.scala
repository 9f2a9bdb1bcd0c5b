/*
 * Root of the metrics configuration, holding only the weaver settings.
 */
package com.torrotro.deployit.metrics.config.model

case class MetricsConfig(weaver: WeaverConfig)
