/*
 * Reads a task logger's URI and index settings from a config subtree.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.Config

class ElasticTaskLoggerConfig(config: Config){
  val uri = config.getString("uri")
  /**
   * Index is optional and falls back to "xld-log" when absent.
   */
  val index = if(config.hasPath("index")) config.getString("index") else "xld-log"
}
