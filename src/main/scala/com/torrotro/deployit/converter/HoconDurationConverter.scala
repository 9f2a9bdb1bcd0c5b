package com.torrotro.deployit.converter

import java.util.concurrent.TimeUnit

import com.typesafe.config.{ConfigFactory, ConfigValueFactory}

/** Reads a HOCON duration such as "30 seconds", "5m" or "1000ms" (a bare number is milliseconds). */
object HoconDurationConverter {
  def convert(duration: String, unit: TimeUnit): Long =
    ConfigFactory.empty().withValue("d", ConfigValueFactory.fromAnyRef(duration)).getDuration("d", unit)
}
