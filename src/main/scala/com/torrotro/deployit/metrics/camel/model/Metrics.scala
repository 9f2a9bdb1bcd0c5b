package com.torrotro.deployit.metrics.camel.model

import org.joda.time.DateTime

/**
 * A class that models a metrics record.
 */
case class Metrics(
  group: String,
  name: String,
  timestamp: DateTime = new DateTime(),
  attributes: Map[String, Any]
)
