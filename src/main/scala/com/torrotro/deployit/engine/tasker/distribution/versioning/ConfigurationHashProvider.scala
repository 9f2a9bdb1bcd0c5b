package com.torrotro.deployit.engine.tasker.distribution.versioning

/** Gives the hash of the configuration a node runs with, so nodes can tell when theirs differ. */
trait ConfigurationHashProvider {
  def configurationHash: String
}
