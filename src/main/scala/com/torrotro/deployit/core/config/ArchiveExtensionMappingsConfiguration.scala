/*
 * Binds the properties under xl.xldeploy.placeholders into a Spring bean whose only setting,
 * archiveExtensions, is a mutable string-to-string map that stays empty until configured.
 */
package com.torrotro.deployit.core.config

import org.springframework.boot.context.properties.{ConfigurationProperties => CfgProps}
import org.springframework.context.annotation.Configuration

import java.util.{HashMap => JHashMap}
import scala.beans.BeanProperty

@Configuration
@CfgProps(prefix = "xl.xldeploy.placeholders")
class ArchiveExtensionMappingsConfiguration {

  @BeanProperty var archiveExtensions: JHashMap[String, String] = new JHashMap[String, String]()
}
