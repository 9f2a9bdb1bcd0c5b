/*
 * Exposes Conjur secrets as a dictionary: both single values and whole entry sets are read through
 * the server that the chosen policy contains, with the policy path passed along as prefix.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import java.util

import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot

import scala.beans.BeanProperty

@Metadata(root = ConfigurationItemRoot.ENVIRONMENTS,
  description = "A Cyberark Conjur Dictionary which contains variable IDs in which secrets are stored.")
@TypeIcon("icons/types/udm.Dictionary.svg")
class ConjurDictionary extends AbstractDictionary {

  @Property(label = "Conjur policy", description = "Cyberak Conjur policy which will be used to get properties")
  @BeanProperty
  var conjurPolicy: ConjurPolicy = _

  @Property(label = "Variable IDs", description = "A list of variable IDs which contain secrets.")
  @BeanProperty
  var variableIds: util.List[String] = _

  /**
   * Any key can be read here, not only those in variableIds; a secret the server does not find
   * comes back as null rather than an error.
   */
  override def getValue(key: String): String = {
    conjurPolicy.getConjurServer.readSecretValue(conjurPolicy.path, key).orNull
  }

  /**
   * Only the listed variable IDs are fetched and merged into one map.
   */
  override def getEntries(): util.Map[String, String] = conjurPolicy.getConjurServer.getEntries(conjurPolicy.path, variableIds)

}
