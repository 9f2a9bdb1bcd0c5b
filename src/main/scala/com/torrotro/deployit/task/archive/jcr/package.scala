/*
 * Type aliases that name environment and configuration ids as plain strings.
 */
package com.torrotro.deployit.task.archive

package object jcr {
  type EnvironmentId = String
  type ConfigurationId = String
}
