package com.torrotro.deployit.migration.config

import com.thoughtworks.xstream.XStream
import com.thoughtworks.xstream.converters.collections.CollectionConverter
import com.torrotro.deployit.jcr.JcrRepositoryPresent
import com.torrotro.deployit.migration.Migration
import com.torrotro.deployit.spring.ArchiveMigrationStatistics
import com.torrotro.deployit.task.archive.jcr.JcrTaskArchive
import org.springframework.context.annotation._

/**
 * With the JCR repository of a previous version (jcr.JcrMigrationConfiguration, when the home has one): once the server
 * has started, the tasks archived there move into the SQL task archive (Migration).
 */
@Configuration
@Conditional(Array(classOf[JcrRepositoryPresent]))
@Import(Array(classOf[JcrTaskArchive], classOf[ArchiveMigrationConfiguration], classOf[ArchiveMigrationStatistics], classOf[Migration]))
class JcrArchiveConfiguration {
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
