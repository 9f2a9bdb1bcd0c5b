package com.torrotro.deployit.ascode.service

import com.torrotro.ascode.yaml.model.{CiSpecSupport, Definition}
import com.torrotro.deployit.ascode.yaml.model.CiSpec
import com.torrotro.deployit.plugin.api.services.Repository
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.jdk.CollectionConverters._

/** Sets the CI-valued properties of the definitions' CIs: to a CI of the definitions when one has the id, else to the stored one. */
object CiReferenceResolver {
  def resolve(definitions: List[Definition], repository: Repository): Unit = {
    val defined = definitions.map(_.spec).collect { case s: CiSpecSupport => s.ciMap }.flatten.toMap
    definitions.map(_.spec).collect { case CiSpec(_, references) => references }.flatten.foreach { r =>
      r.set(r.getIds.asScala.map(id => defined.getOrElse(id, repository.read[ConfigurationItem](id))).asJava)
    }
  }
}
