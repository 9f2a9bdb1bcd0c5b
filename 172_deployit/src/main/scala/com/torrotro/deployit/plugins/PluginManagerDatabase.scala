/*
 * Builds the plugin manager's database stack from the deploy.plugins properties: one pooled,
 * metric-instrumented DataSource that all the other beans share. The schema bean detects the SQL
 * dialect from that DataSource, and after construction Liquibase applies the plugin manager
 * changelog with a context derived from that dialect.
 */
package com.torrotro.deployit.plugins

import java.sql.Connection

import javax.annotation.PostConstruct
import javax.sql.DataSource

import com.tqdev.metrics.core.MetricRegistry
import com.tqdev.metrics.jdbc.InstrumentedDataSource
import com.torrotro.deployit.core.metrics.XldDbMetricsTrackerFactory
import com.torrotro.deployit.core.sql.{SchemaInfo, SqlDialect}
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import liquibase.Liquibase
import liquibase.database.jvm.JdbcConnection
import liquibase.ext.ClassLoaderForLiquibase

import scala.beans.BeanProperty
import com.torrotro.deployit.core.config.SqlConfiguration
import com.torrotro.deployit.core.config.db.{DatabaseConfig, MainDatabase}

@Configuration
@ConfigurationProperties(prefix="deploy.plugins")
class PluginManagerDatabase extends Logging {

  /**
   * Bound from deploy.plugins.database; when it is left unconfigured, the main database settings
   * are used instead.
   */
  @BeanProperty var database: DatabaseConfig = new DatabaseConfig

  @Autowired(required = true)
  var mainDatabase: MainDatabase = _

  /**
   * The configured settings are read through this injected reference rather than through this
   * instance's own field.
   */
  @Autowired(required = true)
  var pluginManagerDatabase: PluginManagerDatabase = _

  @Autowired
  var xldDbMetricsTrackerFactory: XldDbMetricsTrackerFactory = _

  // Falls back to the main database when no plugin manager database is configured
  @Bean(destroyMethod = "close") def pluginManagerDataSource: DataSource = {
    // For example, if no plugin database is configured, the pool connects with the main database's
    // settings but is still named PluginManagerPool.
    val database = if (pluginManagerDatabase.database.hasConfigured) pluginManagerDatabase.database
      else mainDatabase.database
    instrumentedDataSource(SqlConfiguration.hikariDataSource(
      database, "PluginManagerPool", xldDbMetricsTrackerFactory
    ))
  }

  @Bean def pluginManagerSchema: SchemaInfo = {
    val dialect: SqlDialect = SqlDialect.initializeDialect(pluginManagerDataSource)
    logger.info(s"Detected SQL dialect for plugin manager: $dialect.")
    // A null schema name becomes None.
    new SchemaInfo(dialect, Option(pluginManagerDatabase.database.dbSchemaName).orElse(None))
  }

  /**
   * The true flag makes the template initialise its exception translator lazily.
   */
  @Bean def pluginManagerJdbcTemplate: JdbcTemplate = new JdbcTemplate(pluginManagerDataSource, true)

  @Bean def pluginManagerTransactionManager: PlatformTransactionManager = new DataSourceTransactionManager(pluginManagerDataSource)

  @PostConstruct def initializePluginManagerDatabase(): Unit = {
    // This goes through the bean methods, so the migration runs against the same shared DataSource
    // and detected dialect.
    updateLiquibase("com/torrotro/plugin/manager/db/db.changelog-plugin-manager.yaml",
      pluginManagerDataSource, pluginManagerSchema.sqlDialect)
  }

  private def updateLiquibase(schema: String, dataSource: DataSource, dialect: SqlDialect) {
    val connection: Connection = dataSource.getConnection
    try {
      val context: String = SqlConfiguration.liquibaseContext(dialect, connection)
      logger.info(s"Detected liquibase context: $context")
      new Liquibase(schema, new ClassLoaderForLiquibase, new JdbcConnection(connection))
        .update(context)
    } finally {
      connection.close()
    }
  }

  private def instrumentedDataSource(dataSource: DataSource) = new InstrumentedDataSource(dataSource, MetricRegistry.getInstance)
}
