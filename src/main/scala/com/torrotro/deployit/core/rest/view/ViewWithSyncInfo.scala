/*
 * Optional sync metadata shared by views: date, committer, commit hash.
 */
package com.torrotro.deployit.core.rest.view

import java.util.Date

trait ViewWithSyncInfo {
  val lastSync: Option[Date];
  val commitUser: Option[String];
  val commitHash: Option[String];
}
