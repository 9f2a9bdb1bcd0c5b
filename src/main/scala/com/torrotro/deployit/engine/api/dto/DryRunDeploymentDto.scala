package com.torrotro.deployit.engine.api.dto

import scala.beans.BeanProperty

/** A deployment to try against the rules of a source branch (the change set) and extra rules (YAML). */
class DryRunDeploymentDto {
  @BeanProperty var deployment: Deployment = _
  @BeanProperty var changeSet: Option[ChangeSetDto] = None
  @BeanProperty var stitchRulesYaml: java.util.List[String] = new java.util.ArrayList[String]()
}

/** The branch of a rules source whose rules a dry run uses. */
case class ChangeSetDto(sourceId: String, branchName: String)
