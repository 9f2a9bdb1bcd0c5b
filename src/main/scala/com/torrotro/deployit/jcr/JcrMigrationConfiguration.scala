package com.torrotro.deployit.jcr

import java.io.File

import com.torrotro.deployit.config.SpringCiMigrationConfig
import com.torrotro.deployit.core.config.XldConfig
import com.torrotro.deployit.core.config.db.MainDatabase
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer
import com.torrotro.deployit.migration.history.{HistoryMigrationRepository, HistoryMigrator}
import com.torrotro.deployit.migration.{MigrationRepository, MigratorFactory}
import com.torrotro.deployit.spring.{HistoryMigration, HistoryMigrationManager, HistoryMigrationStatistics}
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.deployit.{ServerConfiguration, ServerLaunchOptions}
import com.torrotro.xlplatform.upgrade.{JcrRepositoryVersionService, RepositoryVersionService}
import com.typesafe.config.ConfigFactory
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.springframework.context.annotation._
import org.springframework.core.`type`.AnnotatedTypeMetadata
import org.springframework.jmx.support.RegistrationPolicy

import scala.jdk.CollectionConverters._

/**
 * The JCR repository of a server before 8.0.0, in the server home's folder `repository` (Jackrabbit's home, configured by
 * its repository.xml), opened only when there is one: the 8.0.0 upgrade migrates it into the SQL repository. The version
 * the server was upgraded to is the SQL repository's, or else the one the JCR repository recorded. After each start the
 * versions of the migrated CIs are copied into their history (HistoryMigration, managed over JMX).
 */
@Configuration
@Conditional(Array(classOf[JcrRepositoryPresent]))
@Import(Array(classOf[SpringCiMigrationConfig], classOf[MigratorFactory], classOf[MigrationRepository], classOf[HistoryMigrator], classOf[HistoryMigrationRepository],
  classOf[HistoryMigration], classOf[HistoryMigrationStatistics], classOf[HistoryMigrationManager]))
@EnableMBeanExport(registration = RegistrationPolicy.REPLACE_EXISTING)
class JcrMigrationConfiguration {
  @Bean def repositoryConfig: RepositoryConfig = RepositoryConfig.create(new File(JcrMigrationConfiguration.Home, "repository.xml"), JcrMigrationConfiguration.Home)

  @Bean(destroyMethod = "destroy") def jcrRepositoryFactory(config: ServerConfiguration): JackrabbitRepositoryFactoryBean =
    new JackrabbitRepositoryFactoryBean(repositoryConfig, new JackrabbitRepositoryInitializer(config))

  @Bean def jcrTemplate(factory: JackrabbitRepositoryFactoryBean, config: ServerConfiguration): JcrTemplate = new JcrTemplate(factory.getObject, config)

  @Bean @Primary def jcrOrSqlVersions(sql: SqlRepositoryVersionService, template: JcrTemplate): RepositoryVersionService = new RepositoryVersionService {
    private val jcr = new JcrRepositoryVersionService(template)
    override def storeVersionOfComponent(version: Version): Unit = sql.storeVersionOfComponent(version)
    override def readVersionOfComponent(component: String): Version = Option(sql.readVersionOfComponent(component)).getOrElse(jcr.readVersionOfComponent(component))
  }

  /** The server's XldConfig with the main database's settings, which the migration names when it asks to go on. */
  @Bean @Primary def migrationXldConfig(server: java.util.List[XldConfig], main: MainDatabase): XldConfig = {
    val d = main.getDatabase
    val database = Map("db-driver-classname" -> d.dbDriverClassname, "db-url" -> d.dbUrl, "db-username" -> d.dbUsername, "db-password" -> d.dbPassword,
      "max-pool-size" -> d.maxPoolSize, "max-life-time" -> d.maxLifeTime, "idle-timeout" -> d.idleTimeout, "minimum-idle" -> d.minimumIdle,
      "connection-timeout" -> d.connectionTimeout, "leak-detection-threshold" -> d.leakDetectionThreshold).map { case (k, v) => k -> Option(v).getOrElse("") }
    new XldConfig(ConfigFactory.parseMap(Map("xl.repository.database" -> database.asJava, "xl.repository.artifacts" -> new java.util.HashMap[String, Any]).asJava)
      .withFallback(server.get(0).rootConfig))
  }

  /** The launcher's options, as the migration upgrade asks whether upgrades are forced. */
  @Bean def serverLaunchOptions: ServerLaunchOptions = ServerLaunchOptions.getInstance
}

object JcrMigrationConfiguration {
  val Home = new File("repository")
}

class JcrRepositoryPresent extends Condition {
  override def matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean = new File(JcrMigrationConfiguration.Home, "repository.xml").isFile
}
