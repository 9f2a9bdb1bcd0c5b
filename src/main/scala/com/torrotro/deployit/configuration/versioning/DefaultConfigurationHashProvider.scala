/*
 * Computes a configuration hash from the given files, configs, whitelisted paths and blacklisted
 * keys by delegating to ConfigurationHasher, and exposes it through ConfigurationHashProvider.
 */
package com.torrotro.deployit.configuration.versioning

import java.io.File

import com.typesafe.config.Config
import com.torrotro.deployit.engine.tasker.distribution.versioning
import com.torrotro.deployit.engine.tasker.distribution.versioning.ConfigurationHashProvider

class DefaultConfigurationHashProvider(files: Seq[File], configs: Seq[Config], whitelistedConfigurationPaths: Seq[String],
                                blacklistedConfigurationKeys: Set[String]) extends ConfigurationHashProvider {
  /**
   * As a val, the hash is computed once at construction and stays fixed afterwards.
   */
  override val configurationHash: String = versioning.ConfigurationHasher.generateConfigurationHash(files, configs, whitelistedConfigurationPaths, blacklistedConfigurationKeys)
}
