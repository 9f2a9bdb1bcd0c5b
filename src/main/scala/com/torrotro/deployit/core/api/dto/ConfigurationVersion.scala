package com.torrotro.deployit.core.api.dto

import org.joda.time.DateTime

/** A configuration hash as recorded at one server boot. */
case class ConfigurationVersion(id: Int, hash: String, bootDateTime: DateTime)
