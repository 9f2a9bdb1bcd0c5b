/*
 * Holds the session cleanup cron expression, read from the cleanup-cron property.
 */
package com.torrotro.deployit.core.config;

import com.fasterxml.jackson.annotation.JsonProperty

import scala.beans.BeanProperty

class Session {

  @BeanProperty
  @JsonProperty(value = "cleanup-cron")
  var cleanupCron: String = "0 0/20 * * * *"

}
