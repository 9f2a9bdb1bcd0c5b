package com.torrotro.deployit.core.rest.json

import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.torrotro.deployit.support.report.TopNDeployedApplicationsReportLine

/** The support report's lines of the top deployed applications as a JSON array of objects, one field per line field. */
class TopNDeployedApplicationsReportLinesJsonWriter {
  private val mapper = JsonMapper.builder().addModule(DefaultScalaModule).build()

  def toJson(lines: java.util.List[TopNDeployedApplicationsReportLine]): String = mapper.writeValueAsString(lines)
}
