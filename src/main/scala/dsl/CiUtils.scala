/*
 * Reads configuration items from the repository by id and indexes them by the id without its first
 * segment.
 */
package dsl

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.repository.RepositoryService

import scala.jdk.CollectionConverters._

trait CiUtils {
  // Keys are the ids without their root segment
  def readCisAsMap(ciIds: List[String], repository: RepositoryService): Map[String, BaseConfigurationItem] = {
    // For example, "Applications/app/1.0" becomes the key "app/1.0", and an id with no slash is
    // its own key; when two keys collide, headOption keeps the first item read.
    repository.read[BaseConfigurationItem](ciIds.asJava, 1, false).asScala.toList.groupBy(_.getId().split("/", 2).last).view.mapValues(_.headOption.orNull).toMap
  }
}
