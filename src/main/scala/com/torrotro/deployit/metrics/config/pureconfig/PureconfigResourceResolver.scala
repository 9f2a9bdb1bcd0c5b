/*
 * Abstracts turning a resource name into an optional pureconfig source.
 */
package com.torrotro.deployit.metrics.config.pureconfig

import pureconfig._

trait PureconfigResourceResolver {
  def resolve(name: String): Option[ConfigObjectSource]
}
