/*
 * Report constants naming the mustache template and output HTML file, plus an averaging helper.
 */
package com.torrotro.deployit.support.report

object report {
  val SYSTEM_INFORMATION_REPORT_TEMPLATE = "system-information-report-template.mustache"
  val SYSTEM_INFORMATION_REPORT_FILE_NAME = "deploy-system-information.html"

  /**
   * Divides with BigDecimal and rounds half up to two places, so avg(2, 3) gives 0.67; zero or
   * negative per gives 0.
   */
  def avg(count: Int, per: Int): Float = {
      per > 0 match {
          case true => (BigDecimal(count) / BigDecimal(per)).setScale(2, BigDecimal.RoundingMode.HALF_UP).floatValue
          case false => 0.0f
      }
  }
}
