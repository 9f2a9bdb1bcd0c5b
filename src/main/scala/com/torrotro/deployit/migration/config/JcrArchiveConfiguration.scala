package com.torrotro.deployit.migration.config

import java.io.File

import com.thoughtworks.xstream.XStream
import com.thoughtworks.xstream.converters.collections.CollectionConverter
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.migration.Migration
import com.torrotro.deployit.spring.ArchiveMigrationStatistics
import com.torrotro.deployit.task.archive.jcr.JcrTaskArchive
import org.apache.jackrabbit.core.RepositoryImpl
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.springframework.context.annotation._
import org.springframework.core.`type`.AnnotatedTypeMetadata

/**
 * The JCR repository of a previous version, when the server home holds one (repository/, with the repository.xml it
 * ran on): it is opened, and once the server has started its archived tasks move into the SQL task archive (Migration).
 */
@Configuration
@Conditional(Array(classOf[JcrRepositoryInHome]))
@Import(Array(classOf[JcrTemplate], classOf[JcrTaskArchive], classOf[ArchiveMigrationConfiguration], classOf[ArchiveMigrationStatistics], classOf[Migration]))
class JcrArchiveConfiguration {
  @Bean def jcrRepositoryConfig: RepositoryConfig = RepositoryConfig.create(JcrRepositoryInHome.home)
  @Bean(destroyMethod = "shutdown") def jcrRepository: RepositoryImpl = RepositoryImpl.create(jcrRepositoryConfig)
  /** Writes the tasks that cannot go into the SQL archive to XML files (the migration's export phase); the JCR readers
   * hand Scala buffers over as Java lists, which are written as lists. */
  @Bean def taskArchiveWriter: XStream = {
    val writer = new XStream
    writer.registerConverter(new CollectionConverter(writer.getMapper) {
      override def canConvert(t: Class[_]): Boolean = t != null && classOf[java.util.List[_]].isAssignableFrom(t)
    })
    writer
  }
}

object JcrRepositoryInHome {
  val home = new File("repository")
}

class JcrRepositoryInHome extends Condition {
  override def matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean = new File(JcrRepositoryInHome.home, "repository.xml").isFile
}
