/*
 * Immutable artifact tally for a report, holding two ScanPlaceholdersArtifacts counters and three
 * integer counts, all defaulting to zero so Artifacts() starts empty.
 */
package com.torrotro.deployit.support.report

case class Artifacts(scanPlaceholdersOn: ScanPlaceholdersArtifacts = ScanPlaceholdersArtifacts(),
                     scanPlaceholdersOff: ScanPlaceholdersArtifacts = ScanPlaceholdersArtifacts(),
                     numberNotFoundArtifacts: Int = 0,
                     numberOfResolvedPlaceholders: Int = 0,
                     numberArtifactsErrors: Int = 0)
