/*
 * Holds one titled key/value configuration entry. The id is a boxed Long, and the companion
 * overloads take a primitive id or none.
 */
package com.torrotro.deployit.core.api.dto.settings

case class ConfigurationDto(id: java.lang.Long, title: String, key: String, value: String)

object ConfigurationDto {
  def apply(id: Long, title: String, key: String, value: String) = new ConfigurationDto(id, title: String, key: String, value: String)

  /**
   * With no id given, the entry gets id 0L.
   */
  def apply(title: String, key: String, value: String) = new ConfigurationDto(0L, title: String, key: String, value: String)
}
