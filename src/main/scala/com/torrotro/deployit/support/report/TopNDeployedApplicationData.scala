/*
 * Immutable row pairing a deployed application and its environment, each given both as a CiPKType
 * key and a string id, with a deployed count.
 */
package com.torrotro.deployit.support.report

import com.torrotro.deployit.repository.sql.base.CiPKType


case class TopNDeployedApplicationData(amountOfDeployeds: Int,
                                       deployedApplication: CiPKType,
                                       deployedApplicationId: String,
                                       environment: CiPKType,
                                       environmentId: String)
