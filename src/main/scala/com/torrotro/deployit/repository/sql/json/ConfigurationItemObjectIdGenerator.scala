/*
 * Makes a ConfigurationItem's own id its Jackson object id. A single shared instance serves every
 * scope and context, so all CIs share one id namespace.
 */
package com.torrotro.deployit.repository.sql.json

import com.fasterxml.jackson.annotation.ObjectIdGenerator
import com.fasterxml.jackson.annotation.ObjectIdGenerator.IdKey
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

object ConfigurationItemObjectIdGenerator extends ObjectIdGenerator[String] {
  override def canUseFor(gen: ObjectIdGenerator[_]) = gen == this
  override def generateId(forPojo: Any) = forPojo match {
    case ci: ConfigurationItem => ci.getId
    // Any other object gets no id and fails at once.
    case _ => throw new IllegalStateException(s"Cannot create ObjectId: no ConfigurationItem: $forPojo")
  }
  /**
   * Keys carry a null scope, so the same id string matches whatever type refers to it.
   */
  override def key(key: Any) = new IdKey(getClass, null, key)
  override def newForSerialization(context: Any): ObjectIdGenerator[String] = this
  override def getScope(): Class[_] = null
  override def forScope(scope: Class[_]): ObjectIdGenerator[String] = this
}
