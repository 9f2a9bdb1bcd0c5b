/*
 * Defines immutable value types for a deployment report: artifact tallies split by whether
 * placeholder scanning was on or off, and per-application records of duration and deployed count.
 * Tallies grow by returning new copies, and report lines bundle timing, steps and artifacts.
 */
package com.torrotro.deployit.support

package object report {

  case class ScanPlaceholdersArtifacts(
    number: Int = 0,
    sizeOfBytes: Long = 0L) {
    /**
     * Counts one more artifact and adds its size: (2, 100) with size 50 gives (3, 150), leaving
     * the receiver unchanged.
     */
    def newSize(size: Long): ScanPlaceholdersArtifacts =
      ScanPlaceholdersArtifacts(
        number = number + 1,
        sizeOfBytes = sizeOfBytes + size
      )
  }

  /**
   * Every counter defaults to zero, so Artifacts() is an empty tally.
   */
  case class Artifacts(
    scanPlaceholdersOn: ScanPlaceholdersArtifacts = ScanPlaceholdersArtifacts(),
    scanPlaceholdersOff: ScanPlaceholdersArtifacts = ScanPlaceholdersArtifacts(),
    numberNotFoundArtifacts: Int = 0,
    numberOfResolvedPlaceholders: Int = 0,
    numberArtifactsErrors: Int = 0
  )

  case class TopNDeployedApplication(
    durationMillis: Long,
    amountOfDeployeds: Int,
    deployedApplicationId: String,
    deployedApplicationName: String,
    environmentId: String,
    taskId: String)

  case class TopNDeployedApplicationsReportLine(
    durationMillis: Long,
    amountOfDeployeds: Int,
    amountOfResolvedPlaceholders: Int,
    artifacts: Artifacts,
    orchestrators: Seq[String],
    numberOfSteps: Int,
    slowestStepsDurationMillis: Seq[Long],
    optimizePlan: Boolean,
    deployedApplicationId: String,
    environmentId: String,
    taskId: String) {

    /**
     * Prints only identifiers, duration and deployed count, not artifacts, steps or orchestrators.
     */
    override def toString(): String = s"Deployed application [$deployedApplicationId] environment [$environmentId] taskId [$taskId] duration [$durationMillis] millis amountOfDeployeds [$amountOfDeployeds]"
  }

}
