/*
 * Covers logging in and user storage against a Derby-backed Spring context, shared lazily by all
 * tests. The context seeds an admin user with a known password and authenticates through a
 * ProviderManager over every provider bean. Failures are published as application events so that
 * the audit listener can announce them on the event bus. The tests cover HTTP Basic login, a
 * failed login, a delegating user details lookup, user creation with passwords and listing, and
 * task worker authentication. Users created in one test stay in the database for the others.
 */
package com.torrotro.deployit.security

import java.util.{Base64, List => JList}

import com.torrotro.deployit.audit.AuthenticationEventListener
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.engine.spi.event.UnsuccessfulLoginEvent
import com.torrotro.deployit.event.EventBusHolder
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException
import com.torrotro.deployit.security.sql.{SqlUserConfiguration, SqlUserService}
import com.torrotro.deployit.taskexecution.security.{TaskWorkerAuthenticationProvider, TaskWorkerAuthenticationToken}
import com.torrotro.xldeploy.auth.{DelegatingUserDetailsService, SecurityResolutionConfiguration}
import nl.javadude.t2bus.Subscribe
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.{AnnotationConfigApplicationContext, Bean, Configuration}
import org.springframework.mock.web.{MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.security.authentication._
import org.springframework.security.core.authority.AuthorityUtils.authorityListToSet
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.{UserDetailsService, UsernameNotFoundException}
import org.springframework.security.core.{Authentication, AuthenticationException}
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter

import scala.collection.mutable.ListBuffer

@Configuration
class UserAuthenticationTestConfig {
  /**
   * The supplier is the password the seeded admin gets; the other tests log in with it.
   */
  @Bean def defaultAdminUser(userService: SqlUserService) = new DefaultAdminUser(userService, () => "s3cret")

  /**
   * Spring injects every AuthenticationProvider bean of the context as the list.
   */
  @Bean def authenticationManager(providers: JList[AuthenticationProvider], context: ApplicationContext): AuthenticationManager = {
    val manager = new ProviderManager(providers)
    // Turns authentication failures into application events, which the wrong-password test expects
    // to reach the event bus as an UnsuccessfulLoginEvent.
    manager.setAuthenticationEventPublisher(new DefaultAuthenticationEventPublisher(context))
    manager
  }
}

object UserAuthenticationTest {
  lazy val context = MainDatabase.context(MainDatabase.derby("users"), classOf[SqlUserService], classOf[SqlUserConfiguration],
    classOf[SecurityResolutionConfiguration], classOf[AuthenticationEventListener], classOf[UserAuthenticationTestConfig])
}

class UserAuthenticationTest {
  import UserAuthenticationTest.context

  /**
   * Both look the bean up on each call from the shared context.
   */
  private def users = context.getBean(classOf[SqlUserService])
  private def manager = context.getBean(classOf[AuthenticationManager])

  @Test def adminLogsInWithHttpBasicAndGetsRoleAdmin(): Unit = {
    val request = new MockHttpServletRequest()
    request.addHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString("admin:s3cret".getBytes))
    var seen: Authentication = null
    // The chain lambda captures the authentication the filter set, as seen by code further down
    // the chain.
    new BasicAuthenticationFilter(manager).doFilter(request, new MockHttpServletResponse, (_, _) => seen = SecurityContextHolder.getContext.getAuthentication)
    // Clears the thread's security context so the admin login does not carry into other tests.
    SecurityContextHolder.clearContext()
    assertEquals("admin", seen.getName)
    assertTrue(authorityListToSet(seen.getAuthorities).contains("ROLE_ADMIN"))
  }

  @Test def wrongPasswordFailsAndIsAuditedAsUnsuccessfulLogin(): Unit = {
    val failed = ListBuffer[String]()
    val listener = new Object { @Subscribe def on(event: UnsuccessfulLoginEvent): Unit = failed += event.getUsername }
    EventBusHolder.register(listener)
    // The listener is removed even if the assertion fails, so it cannot collect events from other
    // tests.
    try assertThrows(classOf[BadCredentialsException], () => manager.authenticate(new UsernamePasswordAuthenticationToken("admin", "wrong")))
    finally EventBusHolder.deregister(listener)
    assertEquals(List("admin"), failed.toList)
  }

  @Test def delegatingUserDetailsServiceFallsThroughToTheNextService(): Unit = {
    // Always throws, so each lookup has to fall through to the SQL user service.
    val failing: UserDetailsService = name => throw new UsernameNotFoundException(name)
    val delegating = new DelegatingUserDetailsService(JList.of(failing, users))
    assertTrue(authorityListToSet(delegating.loadUserByUsername("admin").getAuthorities).contains("ROLE_ADMIN"))
    // A name unknown to every service still ends in UsernameNotFoundException.
    assertThrows(classOf[UsernameNotFoundException], () => delegating.loadUserByUsername("nobody"))
  }

  /**
   * Goes through the user service's lifecycle: create, duplicate, hashed password, password
   * change, filtered and paged listing, count and delete.
   */
  @Test def usersAreStoredWithHashedPasswords(): Unit = {
    val service = users
    service.create("ursula", "pw1")
    assertThrows(classOf[UserAlreadyExistsException], () => service.create("ursula", "other"))
    assertNotEquals("pw1", service.loadUserByUsername("ursula").getPassword)
    assertFalse(service.read("ursula").isAdmin)
    // The admin already exists, so the other supplier's password is not applied and "s3cret" still
    // works.
    new DefaultAdminUser(service, () => "changed").createIfMissing()
    assertEquals("admin", manager.authenticate(new UsernamePasswordAuthenticationToken("admin", "s3cret")).getName)

    // modifyPassword takes the user, the new password and the current one; a wrong current
    // password is refused.
    assertThrows(classOf[IllegalArgumentException], () => service.modifyPassword("ursula", "pw2", "wrong"))
    service.modifyPassword("ursula", "pw2", "pw1")
    assertThrows(classOf[AuthenticationException], () => manager.authenticate(new UsernamePasswordAuthenticationToken("ursula", "pw1")))
    assertTrue(manager.authenticate(new UsernamePasswordAuthenticationToken("ursula", "pw2")).isAuthenticated)

    service.create("urs2", "x")
    // Sorted here because this check is about which users match; the case-insensitive filter "URS"
    // finds both.
    assertEquals(JList.of("urs2", "ursula"), service.listUsernames("URS", new Paging(1, 5), new Ordering("username:desc")).stream().sorted().toList)
    // Descending by name puts ursula before urs2, so the first page of one is ursula.
    assertEquals(JList.of("ursula"), service.listUsernames("urs", new Paging(1, 1), new Ordering("username:desc")))
    assertEquals(2L, service.countUsers("urs"))
    service.delete("urs2")
    assertThrows(classOf[NotFoundException], () => service.read("urs2"))
  }

  /**
   * The task worker provider resolves a user by name alone, with no credentials. An unknown name
   * is refused as bad credentials.
   */
  @Test def taskWorkerIsAuthenticatedAsAnExistingTaskOwner(): Unit = {
    val provider = new TaskWorkerAuthenticationProvider(users)
    assertTrue(authorityListToSet(provider.authenticate(new TaskWorkerAuthenticationToken("admin", null)).getAuthorities).contains("ROLE_ADMIN"))
    assertThrows(classOf[BadCredentialsException], () => provider.authenticate(new TaskWorkerAuthenticationToken("ghost", null)))
  }
}
