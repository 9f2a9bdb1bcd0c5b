package com.torrotro.deployit.plugin.stitch.service.engine.index.dto

import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.StitchDefinitionsWithContent

/** What a sync records about the scanned revision of a source. */
trait StitchSourceInfo

case class GitSourceInfo(commitAuthor: String, commitId: String) extends StitchSourceInfo

/** The definitions read by a scan (lazily) and the scanned revision. */
case class StitchScanResult(stitchDefinitions: LazyList[StitchDefinitionsWithContent], stitchSourceInfo: Option[StitchSourceInfo])
