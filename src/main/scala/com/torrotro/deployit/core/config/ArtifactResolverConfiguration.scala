/*
 * Spring bean for the settings under deploy.artifact. Its single resolver field starts as a fresh
 * Resolver, and Jackson leaves null fields out when it serializes the bean.
 */
package com.torrotro.deployit.core.config

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import com.fasterxml.jackson.annotation.JsonInclude.Include
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties(prefix = "deploy.artifact")
@JsonInclude(Include.NON_NULL)
class ArtifactResolverConfiguration {
  @JsonProperty("resolver")
  @BeanProperty var resolver: Resolver = new Resolver
}
