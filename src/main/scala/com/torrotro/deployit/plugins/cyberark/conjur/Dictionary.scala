/*
 * Defines a dictionary whose values are read from Conjur through the configured policy's server
 * instead of being stored locally. Single-key reads and the full entry map both hand the policy
 * path to that server.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import java.util

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.ENVIRONMENTS
import com.torrotro.deployit.plugin.api.udm.{AbstractDictionary, _}

import scala.beans.BeanProperty

@Metadata(
  root = ENVIRONMENTS,
  description = "A Cyberark Conjur Dictionary which contains variable IDs in which secrets are stored."
)
@TypeIcon("icons/types/udm.Dictionary.svg")
class Dictionary extends AbstractDictionary {

  @Property(
    label = "Conjur policy",
    description = "Cyberak Conjur policy which will be used to get properties"
  )
  @BeanProperty
  var conjurPolicy: Policy = _

  @Property(
    label = "Variable IDs",
    description = "A list of variable IDs which contain secrets."
  )
  /**
   * Used only when the whole entry map is requested; getValue reads any key without checking this
   * list.
   */
  @BeanProperty
  var variableIds: util.List[String] = _

  override def getValue(key: String): String =
    // An absent secret comes back as None and is turned into null for the Java API.
    conjurPolicy.conjurServer.readSecretValue(conjurPolicy.path, key).orNull

  override def getEntries(): util.Map[String, String] = {
    conjurPolicy.conjurServer.getEntries(conjurPolicy.path, variableIds)
  }
}
