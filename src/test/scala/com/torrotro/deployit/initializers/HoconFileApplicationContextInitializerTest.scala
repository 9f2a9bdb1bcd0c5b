/*
 * Checks that the initializer adds the test HOCON file to the context's environment, with nested
 * keys flattened into dotted property names and substitutions resolved.
 */
package com.torrotro.deployit.initializers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.context.support.GenericApplicationContext

class HoconFileApplicationContextInitializerTest {
  @Test def addsTheTestConfFlattenedAndResolved(): Unit = {
    val ctx = new GenericApplicationContext()
    new HoconFileApplicationContextInitializer().initialize(ctx)
    assertEquals("4516", ctx.getEnvironment.getProperty("deploy.server.port"))
    assertEquals("http://h:4516", ctx.getEnvironment.getProperty("deploy.url"))
  }
}
