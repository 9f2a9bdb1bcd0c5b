/*
 * Declares, without implementation, a query for an application's deployment package states and a
 * list of folder names usable as filters.
 */
package com.torrotro.deployit.core.service

import com.torrotro.deployit.engine.api.dto.Ordering
import com.torrotro.deployit.core.events.dto.ApplicationDeploymentPackageState

import java.util

trait ApplicationStatusService {
  def getApplicationStatus(deployedAppName: String, path: String, exactPath: Boolean, order: Ordering, folders: List[String], webhookRef: String): util.List[ApplicationDeploymentPackageState]

  def getFilterableFolders: util.List[String]
}
