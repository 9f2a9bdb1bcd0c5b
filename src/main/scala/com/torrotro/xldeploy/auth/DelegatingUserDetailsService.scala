package com.torrotro.xldeploy.auth

import java.util

import org.springframework.security.core.userdetails.{UserDetails, UserDetailsService, UsernameNotFoundException}

import scala.collection.convert.ImplicitConversions._

/**
  * A merged service providing username.
  *
  * @param userDetailsServices collection of user services
  */
class DelegatingUserDetailsService(val userDetailsServices: util.Collection[UserDetailsService]) extends UserDetailsService {

  /**
    * Find a service that can authenticate the user.
    *
    * @param username the user name
    * @return the UserDetails of the first service that succeeds
    * @throws UsernameNotFoundException if the user name could not be matched by any of the services
    * @throws RuntimeException          if the last service failed for another reason
    */
  @throws[UsernameNotFoundException]
  override def loadUserByUsername(username: String): UserDetails = {
    var last: RuntimeException = null
    for (uds <- userDetailsServices) {
      try {
        // The first service that returns wins and later services are never consulted, so the
        // collection's iteration order decides precedence.
        return uds.loadUserByUsername(username)
      } catch {
        case error: RuntimeException =>
          // Each failure overwrites the previous one, so only the last service's exception is
          // rethrown.
          last = error
      }
    }

    throw last
  }
}
