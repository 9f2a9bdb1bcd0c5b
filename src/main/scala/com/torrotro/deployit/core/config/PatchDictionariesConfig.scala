/*
 * Reads the maximum patch-dictionary file size, in megabytes, from its config section.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.Config

import scala.collection.JavaConverters._
import XldConfig._

import scala.language.reflectiveCalls

class PatchDictionariesConfig(config: Config) {
  val maxFileSizeMb: Int = config.getInt("max-file-size")
}
