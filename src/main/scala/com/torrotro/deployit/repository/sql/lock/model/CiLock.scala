/*
 * Immutable value pairing an Int ciId with a String taskId.
 */
package com.torrotro.deployit.repository.sql.lock.model

case class CiLock(ciId: Int, taskId: String)
