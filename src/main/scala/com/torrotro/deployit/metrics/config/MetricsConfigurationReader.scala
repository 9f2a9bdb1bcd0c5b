/*
 * Loads a MetricsConfig by file name. None means no configuration was found.
 */
package com.torrotro.deployit.metrics.config

import com.torrotro.deployit.metrics.config.model.MetricsConfig

trait MetricsConfigurationReader {
  def read(fileName: String): Option[MetricsConfig]
}
