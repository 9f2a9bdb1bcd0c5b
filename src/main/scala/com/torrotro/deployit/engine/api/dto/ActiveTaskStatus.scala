/*
 * Immutable record pairing a task id with a path and status text.
 */
package com.torrotro.deployit.engine.api.dto

import com.torrotro.xlplatform.documentation.PublicApiRef

/**
 * Equality and hashing compare all three string fields.
 */
@PublicApiRef
case class ActiveTaskStatus(taskId: String, path: String, status: String)
