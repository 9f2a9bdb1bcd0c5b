package com.torrotro.deployit.core.sql

import javax.sql.DataSource

import com.torrotro.deployit.configuration.version.sql.SqlRepositoryConfigurationVersionService
import com.torrotro.deployit.core.sql.lock.SqlLockService
import com.torrotro.deployit.engine.tasker.repository.sql.SqlCleanupActiveTaskRepository
import com.torrotro.deployit.metadata.sql.SqlRepositoryMetadataService
import com.torrotro.deployit.security.service.impl.GeneralSettingServiceImpl
import com.torrotro.deployit.security.sql.SqlConfigurationRepository
import liquibase.Liquibase
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.{AnnotationConfigApplicationContext, Bean, Configuration}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.{DataSourceTransactionManager, DriverManagerDataSource}
import org.springframework.transaction.annotation.EnableTransactionManagement

/** The main database beans on embedded Derby, with the main changelog applied. */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
class MainDatabaseConfig {
  @Bean def mainDataSource: DataSource = {
    System.setProperty("derby.stream.error.file", "target/derby.log")
    val dataSource = new DriverManagerDataSource("jdbc:derby:memory:main;create=true")
    val connection = dataSource.getConnection
    try new Liquibase(MainDatabase.changelog, new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("")
    finally connection.close()
    dataSource
  }

  @Bean def mainJdbcTemplate = new JdbcTemplate(mainDataSource)

  @Bean def mainTransactionManager = new DataSourceTransactionManager(mainDataSource)

  @Bean def mainSqlDialect: SqlDialect = SqlDialect.initializeDialect(mainDataSource)

  @Bean def mainSchema = new SchemaInfo(mainSqlDialect, None)
}

/** SqlLockService as a bean of the main database. */
class MainLockService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                     (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect) extends SqlLockService

object MainDatabase {
  val changelog = "com/torrotro/deployit/db/db.changelog-main.yaml"

  lazy val context = new AnnotationConfigApplicationContext(classOf[MainDatabaseConfig], classOf[MainLockService],
    classOf[SqlRepositoryConfigurationVersionService], classOf[SqlRepositoryMetadataService], classOf[SqlCleanupActiveTaskRepository],
    classOf[SqlConfigurationRepository], classOf[GeneralSettingServiceImpl])

  def bean[T](cls: Class[T]): T = context.getBean(cls)

  def jdbc: JdbcTemplate = context.getBean("mainJdbcTemplate", classOf[JdbcTemplate])
}
