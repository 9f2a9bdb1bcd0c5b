/*
 * Builds the Spring beans for the main and reporting databases. Each database gets a Hikari pool,
 * a dialect detected over a live connection, and a transaction manager; the main database also
 * gets schema info and a JdbcTemplate. In a @Configuration class, calls between @Bean methods
 * return the container's single instance, so every main* bean shares one pool. Without its own
 * settings, the reporting side reuses that main pool. After the beans are wired, Liquibase brings
 * the main schema up to date.
 */
package com.torrotro.deployit.core.config

import java.sql.Connection

import javax.annotation.PostConstruct
import javax.sql.DataSource

import com.torrotro.deployit.core.config.db.{DatabaseConfig, MainDatabase, ReportingDatabase}
import com.torrotro.deployit.core.sql.config.DatabaseDriverConfiguration
import com.torrotro.deployit.core.sql.spring.DeployJdbcTemplate
import com.torrotro.deployit.core.sql.{MSSqlServerDialect, MySqlDialect, SchemaInfo, SqlDialect}
import com.zaxxer.hikari.metrics.MetricsTrackerFactory
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import grizzled.slf4j.Logging
import liquibase.Liquibase
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.{Bean, Configuration, Primary}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.transaction.PlatformTransactionManager

/**
 * The main (repository) database from xl.repository.database.*, embedded Derby unless db-url points
 * elsewhere, with the main changelog applied at start; and the reporting database from
 * xl.reporting.database.*, which is the main database when not configured.
 */
@Configuration
class SqlConfiguration extends Logging {
  import SqlConfiguration._

  @Autowired var mainDatabase: MainDatabase = _
  @Autowired var reportingDatabase: ReportingDatabase = _
  /**
   * This is null when no MetricsTrackerFactory bean exists; hikariDataSource skips it in that
   * case.
   */
  @Autowired(required = false) var metricsTrackerFactory: MetricsTrackerFactory = _

  /**
   * Primary, so an unqualified DataSource injection receives the main pool; Spring closes it at
   * shutdown.
   */
  @Bean(destroyMethod = "close") @Primary def mainDataSource: DataSource =
    hikariDataSource(mainDatabase.database, "MainPool", metricsTrackerFactory)

  @Bean def mainSqlDialect: SqlDialect = {
    // Detection opens a connection, so it fails early when the database cannot be reached.
    val dialect = SqlDialect.initializeDialect(mainDataSource)
    logger.info(s"Detected SQL dialect for main database: $dialect.")
    // This static flag is set only once this bean has been created, so code reading it earlier
    // sees its prior value.
    DatabaseDriverConfiguration.isMainDatabaseMSSqlServer = dialect == MSSqlServerDialect
    dialect
  }

  /**
   * A null schema name becomes None, and the connection's default schema is then used.
   */
  @Bean def mainSchema: SchemaInfo = new SchemaInfo(mainSqlDialect, Option(mainDatabase.database.dbSchemaName))

  @Bean def mainJdbcTemplate: JdbcTemplate = new DeployJdbcTemplate(mainDataSource, isMainDatabase = true)

  @Bean @Primary def mainTransactionManager: PlatformTransactionManager = new DataSourceTransactionManager(mainDataSource)

  @Bean(destroyMethod = "close") def reportingDataSource: DataSource =
    // Without reporting settings this returns the main pool itself, so reporting work shares its
    // connections.
    if (reportingDatabase.database.hasConfigured) hikariDataSource(reportingDatabase.database, "ReportingPool", metricsTrackerFactory)
    else mainDataSource

  @Bean def reportingSqlDialect: SqlDialect = {
    val dialect = SqlDialect.initializeDialect(reportingDataSource)
    // This flag is kept apart from the main one, since the two databases may differ.
    DatabaseDriverConfiguration.isReportingDatabaseMSSqlServer = dialect == MSSqlServerDialect
    dialect
  }

  @Bean def reportingTransactionManager: PlatformTransactionManager = new DataSourceTransactionManager(reportingDataSource)

  /** Brings the main schema up to date before any main* bean is used; a failure stops the start. */
  @PostConstruct def initializeMainDatabase(): Unit = {
    // The connection is borrowed from the pool, and the finally block returns it even when
    // Liquibase throws.
    val connection = mainDataSource.getConnection
    try {
      val context = liquibaseContext(mainSqlDialect, connection)
      logger.info(s"Detected liquibase context: $context")
      val database = DatabaseFactory.getInstance.findCorrectDatabaseImplementation(new JdbcConnection(connection))
      // The default schema is overridden only when one is configured.
      mainSchema.schemaName.foreach(database.setDefaultSchemaName)
      // The changelog is loaded from the classpath, and only changesets matching the detected
      // context run.
      new Liquibase(MainChangelog, new ClassLoaderResourceAccessor(getClass.getClassLoader), database).update(context)
    } finally connection.close()
  }
}

object SqlConfiguration {
  val MainChangelog = "com/torrotro/deployit/db/db.changelog-main.yaml"

  /** A connection pool on the configured database; the metrics tracker factory may be null. */
  def hikariDataSource(database: DatabaseConfig, poolName: String, metricsTrackerFactory: MetricsTrackerFactory): HikariDataSource = {
    val config = new HikariConfig
    config.setPoolName(poolName)
    // When no driver class is set, the choice is left to Hikari.
    Option(database.dbDriverClassname).foreach(config.setDriverClassName)
    config.setJdbcUrl(database.dbUrl)
    config.setUsername(database.dbUsername)
    config.setPassword(database.dbPassword)
    config.setMaximumPoolSize(database.maxPoolSize)
    config.setMinimumIdle(database.minimumIdle)
    config.setMaxLifetime(database.getMaxLifeTimeInMillis)
    config.setIdleTimeout(database.getIdleTimeoutInMillis)
    config.setConnectionTimeout(database.getConnectionTimeoutInMillis)
    config.setLeakDetectionThreshold(database.getLeakDetectionThresholdInMillis)
    // The tracker is attached only when one exists.
    Option(metricsTrackerFactory).foreach(config.setMetricsTrackerFactory)
    new HikariDataSource(config)
  }

  /** The Liquibase context of a database: its dialect's name, "mariadb" for MariaDB. */
  def liquibaseContext(dialect: SqlDialect, connection: Connection): String = dialect match {
    // MariaDB is served by MySqlDialect, so the product name from the metadata tells the two
    // apart; "MariaDB" gives "mariadb".
    case MySqlDialect if connection.getMetaData.getDatabaseProductName.toLowerCase.contains("mariadb") => "mariadb"
    // A dialect that prints as MySqlDialect gives "mysql".
    case _ => dialect.toString.stripSuffix("Dialect").toLowerCase
  }
}
