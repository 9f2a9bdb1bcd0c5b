package com.torrotro.deployit.core.upgrade.configuration.common

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}

object ConfigUtils {

  /** The xl-deploy.conf as written (unresolved), or None when there is no such file. */
  def loadXlDeployConf(file: File): Option[Config] =
    if (file.isFile) Some(ConfigFactory.parseFile(file)) else None

  /** The value at the path as plain Java maps, lists and scalars, or the default when absent. */
  def getValueOrDefault(conf: Config, path: String, default: AnyRef): AnyRef =
    if (conf.hasPath(path)) conf.getValue(path).unwrapped() else default
}
