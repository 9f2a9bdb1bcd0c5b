/*
 * Starts Spring contexts through MainDatabase.context on Derby databases named per test, checking
 * that an empty database can be used at once and that a driver class that cannot be loaded makes
 * the start fail.
 */
package com.torrotro.deployit.core.config

import com.torrotro.deployit.configuration.version.sql.SqlRepositoryConfigurationVersionService
import com.torrotro.deployit.core.sql.MainDatabase.{context, derby}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.core.NestedExceptionUtils.getMostSpecificCause

class SqlConfigurationTest {
  @Test def emptyDatabaseGetsTheSchemaAndServesTheServices(): Unit = {
    // The database named empty starts with no tables; the service can save and read a hash right
    // after the context starts.
    val ctx = context(derby("empty"), classOf[SqlRepositoryConfigurationVersionService])
    try {
      val service = ctx.getBean(classOf[SqlRepositoryConfigurationVersionService])
      service.save("hash-1")
      assertEquals(Some("hash-1"), service.getCurrentConfigurationVersion.map(_.hash))
      // With only this database configured, the main and reporting data source names resolve to
      // the same bean.
      assertSame(ctx.getBean("mainDataSource"), ctx.getBean("reportingDataSource"))
    } finally ctx.close()
  }

  @Test def unknownDriverStopsTheStart(): Unit = {
    // The derby settings get an extra db-driver-classname entry naming a class that does not
    // exist, and building the context must throw.
    val e = assertThrows(classOf[Exception], () => context(derby("bad") + ("db-driver-classname" -> "org.example.NoDriver")))
    // The loading error is wrapped by Spring, so the message is looked for on the most specific
    // cause.
    assertTrue(getMostSpecificCause(e).getMessage.contains("Failed to load driver class org.example.NoDriver"), e.toString)
  }
}
