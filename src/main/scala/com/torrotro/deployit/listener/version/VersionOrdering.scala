/*
 * Orders version strings by wrapping each in a configuration item id and comparing them with a
 * Spring-injected comparator, which the component class stores in the shared ordering object when
 * it is built.
 */
package com.torrotro.deployit.listener.version

import java.util.concurrent.atomic.AtomicReference
import com.torrotro.deployit.core.ordering.ConfigurationItemIdComparator
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class VersionOrdering @Autowired()(configurationItemIdComparator: ConfigurationItemIdComparator) {
  // Hands the injected comparator to the shared ordering object
  VersionOrdering.comparator.set(configurationItemIdComparator)
}

object VersionOrdering extends Ordering[String] {

  val EMPTY_LAST_VERSION = ""
  /**
   * Must be set by the component's constructor before any compare call, because compare uses it
   * directly.
   */
  val comparator = new AtomicReference[ConfigurationItemIdComparator]()

  /**
   * Null and "  " both become "0" here, so they compare as equal.
   */
  override def compare(a: String, b: String) = comparator.get().compare(new ConfigurationItemId(get(a), null), new ConfigurationItemId(get(b), null))

  // Null or blank versions are compared as "0"
  def get(s: String) = if (s == null || s.trim.isEmpty) "0" else s

}
