/*
 * Loads a named classpath resource as a pureconfig source: an unreadable resource means no config,
 * and any other parse failure is an error.
 */
package com.torrotro.deployit.metrics.config.pureconfig

import org.springframework.stereotype.Service
import pureconfig.backend.ConfigFactoryWrapper
import pureconfig.error.{CannotRead, ConfigReaderFailures}
import pureconfig.ConfigObjectSource

@Service
class ClasspathPureconfigResourceResolver extends PureconfigResourceResolver {
  override def resolve(name: String): Option[ConfigObjectSource] = {
    val result = ConfigFactoryWrapper
      .parseResources(name, null)
      .map(config => ConfigObjectSource(Right(config)))

    // Only a lone CannotRead failure is tolerated, and anything else, such as malformed syntax,
    // throws with the pretty-printed failures.
    result.left.foreach {
      case ConfigReaderFailures(_: CannotRead) => // resource can't be read: no config
      case failures => throw new IllegalArgumentException("Invalid config. Reason: " + failures.prettyPrint())
    }

    result.toOption
  }
}
