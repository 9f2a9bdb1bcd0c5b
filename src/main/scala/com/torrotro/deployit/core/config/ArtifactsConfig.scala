package com.torrotro.deployit.core.config

import com.typesafe.config.Config

/** The xl.repository.artifacts section of the configuration. */
class ArtifactsConfig(config: Config)
