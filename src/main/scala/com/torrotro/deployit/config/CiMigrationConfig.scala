/*
 * Exposes the CI migration settings as a Spring bean, loading the named configuration through
 * ConfigLoader and reading typed values under the xl path. The nested objects and the lazy xl
 * value are only evaluated on first access, so a missing or mistyped key throws a Typesafe Config
 * exception at that point rather than when the bean is built.
 */
package com.torrotro.deployit.config

import java.time.Duration

import com.typesafe.config.Config
import com.torrotro.xlplatform.config.ConfigLoader
import org.springframework.context.annotation.{Bean, Configuration}
@Configuration
class SpringCiMigrationConfig {
  @Bean
  def ciMigrationConfig: CiMigrationConfig = new CiMigrationConfig("xl-migration.conf")
}

class CiMigrationConfig(val rootConfig: Config) {
  def this(configName: String) = this(ConfigLoader.loadWithDynamic(configName))

  lazy val xl: Config = rootConfig.getConfig("xl")

  //format: OFF
  object migration {
    object ci {
      val batchSize             : Int     = xl.getInt    ("migration.ci.batchSize")
      val artifactsInline       : Boolean = xl.getBoolean("migration.ci.artifacts.inline")
      val artifactsMove         : Boolean = xl.getBoolean("migration.ci.artifacts.move")
      val artifactsBatchSize    : Int        = xl.getInt    ("migration.ci.artifacts.batchSize")
      val stateFile             : String  = xl.getString ("migration.ci.stateFile")
      val errorLogLocation      : String  = xl.getString ("migration.ci.errorLogLocation")
    }

    object ciHistory {
      val batchSize             : Int                  = xl.getInt    ("migration.ci-history.batchSize")
      /**
       * getDuration accepts values such as "5 seconds", and reads a plain number as milliseconds.
       */
      val pause                 : Duration             = xl.getDuration           ("migration.ci-history.pause")
    }
  }
}
