/*
 * Builds Spring contexts over the server's SQL configuration for tests. context binds the given
 * settings under the xl.repository.database prefix with top precedence, registers the
 * configuration classes plus any extra beans, and refreshes. derby produces the settings for a
 * named in-memory Derby database. The shared lazy context uses the database named main with the
 * lock, version, metadata, cleanup, configuration, settings and banner services. MainLockService
 * takes the main template and dialect by qualifier, and bean and jdbc read from this shared
 * context.
 */
package com.torrotro.deployit.core.sql

import com.torrotro.deployit.core.config.SqlConfiguration
import com.torrotro.deployit.core.config.db.{ReportingDatabase, MainDatabase => MainDatabaseSettings}
import com.torrotro.deployit.banner.sql.SqlRepositoryBannerServiceImpl
import com.torrotro.deployit.configuration.version.sql.SqlRepositoryConfigurationVersionService
import com.torrotro.deployit.core.sql.lock.SqlLockService
import com.torrotro.deployit.engine.tasker.repository.sql.SqlCleanupActiveTaskRepository
import com.torrotro.deployit.metadata.sql.SqlRepositoryMetadataService
import com.torrotro.deployit.security.service.impl.GeneralSettingServiceImpl
import com.torrotro.deployit.security.sql.SqlConfigurationRepository
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.{AnnotationConfigApplicationContext, Configuration}
import org.springframework.core.env.MapPropertySource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.transaction.annotation.EnableTransactionManagement

import scala.jdk.CollectionConverters._

/** The server's SqlConfiguration bound to the given settings, with transactions as in the server. */
@Configuration
@EnableConfigurationProperties
@EnableTransactionManagement(proxyTargetClass = true)
class MainDatabaseConfig

/** SqlLockService as a bean of the main database. */
class MainLockService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                     (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect) extends SqlLockService

object MainDatabase {
  // Runs when the object is first used, before any database opens here, and sends Derby's log file
  // under target.
  System.setProperty("derby.stream.error.file", "target/derby.log")

  /** A context of SqlConfiguration on xl.repository.database.* set to `database`, plus `beans`. */
  def context(database: Map[String, String], beans: Class[_]*): AnnotationConfigApplicationContext = {
    val context = new AnnotationConfigApplicationContext()
    // addFirst lets these values win over any other source with the same keys. Each key gets the
    // prefix, so db-url becomes xl.repository.database.db-url.
    context.getEnvironment.getPropertySources.addFirst(new MapPropertySource("test",
      database.map { case (k, v) => s"xl.repository.database.$k" -> (v: AnyRef) }.asJava))
    // MainDatabaseConfig comes with every context because it enables properties binding and
    // transactions for the SQL configuration.
    context.register(Seq(classOf[MainDatabaseConfig], classOf[MainDatabaseSettings], classOf[ReportingDatabase], classOf[SqlConfiguration]) ++ beans: _*)
    context.refresh()
    context
  }

  /**
   * create=true makes Derby create the memory database on first connect. Contexts that use the
   * same name within one JVM share its data.
   */
  def derby(name: String) = Map("db-driver-classname" -> "org.apache.derby.jdbc.EmbeddedDriver", "db-url" -> s"jdbc:derby:memory:$name;create=true")

  /**
   * Built on first access and kept for the rest of the JVM, so every caller of bean and jdbc
   * shares one context and one database.
   */
  lazy val context: AnnotationConfigApplicationContext = context(derby("main"), classOf[MainLockService],
    classOf[SqlRepositoryConfigurationVersionService], classOf[SqlRepositoryMetadataService], classOf[SqlCleanupActiveTaskRepository],
    classOf[SqlConfigurationRepository], classOf[GeneralSettingServiceImpl], classOf[SqlRepositoryBannerServiceImpl])

  def bean[T](cls: Class[T]): T = context.getBean(cls)

  /**
   * The template bean is fetched by its name, mainJdbcTemplate, because it is looked up by name as
   * well as by type.
   */
  def jdbc: JdbcTemplate = context.getBean("mainJdbcTemplate", classOf[JdbcTemplate])
}
