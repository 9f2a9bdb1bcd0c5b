/*
 * Selects the primary UserDetailsService: when the context holds several such beans, they are
 * wrapped in a DelegatingUserDetailsService that tries each in turn, otherwise the single bean is
 * returned.
 */
package com.torrotro.xldeploy.auth

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.{Bean, Configuration, Primary}
import org.springframework.security.core.userdetails.UserDetailsService

@Configuration
class SecurityResolutionConfiguration {


  @Bean
  @Primary
  @Autowired
  def defaultUserDetailsService(applicationContext: ApplicationContext): UserDetailsService = {
    val services = applicationContext.getBeansOfType(classOf[UserDetailsService]).values
    if (services.size > 1)
      new DelegatingUserDetailsService(services)
    else
      // With no UserDetailsService beans at all, next() throws NoSuchElementException.
      services.iterator().next()
  }

}
