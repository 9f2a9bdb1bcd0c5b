/*
 * Immutable report line for one deployed application in one environment, carrying deployed and
 * resolved-placeholder counts, an Artifacts tally, TopTask entries, orchestrator names and an
 * optimizePlan flag.
 */
package com.torrotro.deployit.support.report

case class TopNDeployedApplicationsReportLine(amountOfDeployeds: Int,
                                              amountOfResolvedPlaceholders: Int,
                                              artifacts: Artifacts,
                                              topTasks: Seq[TopTask],
                                              orchestrators: Seq[String],
                                              optimizePlan: Boolean,
                                              deployedApplicationId: String,
                                              environmentId: String) {
  /**
   * Prints only the ids, the deployed count and topTasks, whose elements render through TopTask's
   * own toString.
   */
  override def toString: String = s"Deployed application [${deployedApplicationId}] environment [${environmentId}] amountOfDeployeds [${amountOfDeployeds}] topTasks [${topTasks}]"
}
