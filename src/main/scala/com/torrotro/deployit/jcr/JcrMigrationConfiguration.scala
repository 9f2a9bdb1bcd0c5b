package com.torrotro.deployit.jcr

import java.io.File

import com.torrotro.deployit.config.SpringCiMigrationConfig
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer
import com.torrotro.deployit.migration.history.{HistoryMigrationRepository, HistoryMigrator}
import com.torrotro.deployit.migration.{MigrationRepository, MigratorFactory}
import com.torrotro.deployit.spring.{HistoryMigration, HistoryMigrationManager, HistoryMigrationStatistics}
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.deployit.{ServerConfiguration, ServerLaunchOptions}
import com.torrotro.xlplatform.upgrade.{JcrRepositoryVersionService, RepositoryVersionService}
import javax.jcr.Repository
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.springframework.context.annotation._
import org.springframework.core.`type`.AnnotatedTypeMetadata
import org.springframework.jmx.support.RegistrationPolicy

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

  /** The launcher's options, as the migration upgrade asks whether upgrades are forced. */
  @Bean def serverLaunchOptions: ServerLaunchOptions = ServerLaunchOptions.getInstance
}

object JcrMigrationConfiguration {
  val Home = new File("repository")
}

class JcrRepositoryPresent extends Condition {
  override def matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean = new File(JcrMigrationConfiguration.Home, "repository.xml").isFile
}
