/*
 * Helpers that look up configuration items declared in deployfile specs and that enrich source
 * artifacts before import. Lookup by id takes the id's first two path segments as a folder and
 * uses it to choose which lists of a definition spec to search. Application lookups scan
 * templates, embedded deployables and deployables with a predicate supplied by the caller.
 * Enrichment uses one shared enricher and sets the preScannedPlaceholders flag where the type has
 * it, so later calls skip those artifacts.
 */
package com.torrotro.deployit.deployfile

import com.typesafe.config.ConfigFactory
import com.torrotro.deployit.plugin.api.udm.artifact.{SourceArtifact => UdmSourceArtifact}
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Deployable}
import com.torrotro.xldeploy.packager.SourceArtifactEnricher
import com.torrotro.xldeploy.packager.io.StreamerFactory

import scala.collection.JavaConverters._

object DeployfileUtils {
  /**
   * Built once from the default reference configuration and reused by every enrichSourceArtifacts
   * call.
   */
  private var enricher = new SourceArtifactEnricher(StreamerFactory.forConfig(ConfigFactory.defaultReference()))

  /**
   * Cuts the id at its second slash, so "Environments/dev/env1" gives "Environments/dev". An id
   * with no slash or only one slash gives None.
   */
  def extractPathOfParentDirectory(id: String): Option[String] = {
    val secondIndexOfSlash = id.indexOf('/', id.indexOf('/') + 1)
    if (secondIndexOfSlash < 0) None else Some(id.substring(0, secondIndexOfSlash))
  }

  def otherAppCis(app: ApplicationSpec): List[ConfigurationItem] =
    app.getVersion :: app.getDeployables.asScala.toList ::: app.getEmbeddedDeployables.asScala.toList ::: app.getTemplates.asScala.toList

  def findFromDefinitionSpec(id: String)(definitionSpec: DefinitionSpec): Option[ConfigurationItem] = {
    def matchingCi(ci: ConfigurationItem): Boolean = ci.getId == id

    // Ids without two slashes never match. Environments are searched before dictionaries, and a
    // folder equal to neither configured directory gives None.
    extractPathOfParentDirectory(id).flatMap { folder =>
      val dictionaries = definitionSpec.getDictionaries.asScala.toList
      if (definitionSpec.getForDirectories.getForEnvironments != null
        && definitionSpec.getForDirectories.getForEnvironments.getId == folder) {
        val environments = definitionSpec.getEnvironments.asScala.toList
        environments.find(matchingCi).orElse(dictionaries.find(matchingCi))
      } else if (definitionSpec.getForDirectories.getForInfrastructure != null
        && definitionSpec.getForDirectories.getForInfrastructure.getId == folder) {
        definitionSpec.getInfrastructures.asScala.toList.find(matchingCi)
      } else {
        None
      }
    }
  }

  /**
   * Returns the first match, searching templates first, then embedded deployables, then
   * deployables.
   */
  def findFromApplicationSpec(matchingCi: (ConfigurationItem) => Boolean)(applicationSpec: ApplicationSpec): Option[ConfigurationItem] = {
    val cisToLookedIn = applicationSpec.getTemplates.asScala ++ applicationSpec.getEmbeddedDeployables.asScala ++
      applicationSpec.getDeployables.asScala
    val foundLocalCi = cisToLookedIn.find(matchingCi)
    foundLocalCi.orElse(None)
  }

  /**
   * Only artifacts with a file that are not yet flagged as pre-scanned are enriched. Setting the
   * flag afterwards makes a repeated call on the same artifacts do nothing.
   */
  def enrichSourceArtifacts(deployables: List[Deployable]): Unit = {
    val enRichableArtifacts: List[UdmSourceArtifact] = deployables.collect {
      case ci: UdmSourceArtifact if artifactContainsRealFile(ci) && !isArtifactPreEnriched(ci) =>
        ci
    }

    enRichableArtifacts.foreach { ci =>
      enricher.enrichArtifact(ci)
      if (ci.hasProperty("preScannedPlaceholders"))
        ci.setProperty("preScannedPlaceholders", true)
    }
  }

  private def artifactContainsRealFile(sourceArtifact: UdmSourceArtifact): Boolean = {
    sourceArtifact.getFile != null
  }

  private def isArtifactPreEnriched(deployable: UdmSourceArtifact): Boolean = {
    deployable.hasProperty("preScannedPlaceholders") && deployable.getProperty("preScannedPlaceholders").asInstanceOf[Boolean]
  }
}
