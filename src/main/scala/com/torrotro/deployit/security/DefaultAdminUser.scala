package com.torrotro.deployit.security

import java.util.function.Supplier

import com.torrotro.deployit.exception.NotFoundException
import javax.annotation.PostConstruct

/**
 * Creates the user "admin" with the password setup configured when the user store lacks it. An
 * existing admin keeps its password, so a changed configured password does not apply to it.
 */
class DefaultAdminUser(userService: UserService, adminPassword: Supplier[String]) {
  @PostConstruct
  def createIfMissing(): Unit =
    try userService.read("admin")
    catch { case _: NotFoundException => userService.create("admin", adminPassword.get) }
}
