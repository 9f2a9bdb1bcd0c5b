/*
 * Runs a by-name block with the Spring Security context authenticated as jcr_admin holding
 * ROLE_ADMIN. The previous authentication is restored in finally, so callers keep their original
 * identity even when the block throws.
 */
package com.torrotro.deployit.core.upgrade

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import scala.collection.JavaConverters._

object RunAsJcrAdmin {
  def runAsJcrAdmin(f: => Unit) {
    val oldAuth = SecurityContextHolder.getContext.getAuthentication
    try {
      val auth = new UsernamePasswordAuthenticationToken("jcr_admin", "jcr_admin", List(new SimpleGrantedAuthority("ROLE_ADMIN")).asJava)
      SecurityContextHolder.getContext.setAuthentication(auth)
      f
    } finally {
      SecurityContextHolder.getContext.setAuthentication(oldAuth)
    }
  }

}
