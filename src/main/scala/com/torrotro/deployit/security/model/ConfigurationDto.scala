/*
 * Holds one configuration entry as id, title, key and value; the three-argument companion form
 * sets the id to 0.
 */
package com.torrotro.deployit.security.model

case class ConfigurationDto(id: Long,
                            title: String,
                            key: String,
                            value: String)

object ConfigurationDto {
  def apply(title: String, key: String, value: String): ConfigurationDto = ConfigurationDto(0, title, key, value)
}
