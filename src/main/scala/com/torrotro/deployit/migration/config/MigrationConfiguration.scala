/*
 * Spring configuration that registers one MigrationSettings bean, made with its no-argument
 * constructor.
 */
package com.torrotro.deployit.migration.config

import com.torrotro.deployit.migration.MigrationSettings
import org.springframework.context.annotation.{ Bean, Configuration }

@Configuration
class MigrationConfiguration {

  @Bean
  def settings: MigrationSettings = new MigrationSettings
}
