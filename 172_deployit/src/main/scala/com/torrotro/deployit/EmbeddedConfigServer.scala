/*
 * Enables an embedded Spring Cloud Config Server only under the config-server profile, and
 * registers components from the local configuration refresh package.
 */
package com.torrotro.deployit

import org.springframework.cloud.config.server.EnableConfigServer
import org.springframework.context.annotation.{ComponentScan, Configuration, Profile}
import com.torrotro.deployit.core.refresh.LocalConfigurationRefreshService

@Configuration
@Profile(Array("config-server"))
@EnableConfigServer
@ComponentScan(basePackageClasses = Array(classOf[LocalConfigurationRefreshService]))
class EmbeddedConfigServer
