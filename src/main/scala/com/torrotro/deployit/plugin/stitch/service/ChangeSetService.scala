/*
 * Declares how a source's branches are listed and how one branch is checked.
 */
package com.torrotro.deployit.plugin.stitch.service

trait ChangeSetService {

  def listBranches(sourceId: String, namePattern: Option[String]): List[String]

  def validateBranch(sourceId: String, branch: String): Unit

}
