/*
 * Holds the API version string stamped on each generated Definition.
 */
package com.torrotro.deployit.ascode

object Version {
  val XLD_API_VERSION: String = "xl-deploy/v1"
}
