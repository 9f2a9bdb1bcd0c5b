/*
 * Registered as the bean secretComplexityConfiguration, this collects the strings bound from
 * deploy.secret-complexity.regex-validations. The list starts empty, so with no property set the
 * getter returns an empty list rather than null.
 */
package com.torrotro.deployit.core.config

import java.util

import com.fasterxml.jackson.annotation.JsonProperty
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component("secretComplexityConfiguration")
@ConfigurationProperties(prefix = "deploy.secret-complexity")
class SecretComplexityConfiguration {
  @scala.beans.BeanProperty
  @JsonProperty("regex-validations")
  var regexValidations: util.ArrayList[String] = new util.ArrayList[String]()
}
