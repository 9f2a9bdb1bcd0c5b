/*
 * Response view of a macro that carries its source name, sync metadata overriding
 * ViewWithSyncInfo, and its content view.
 */
package com.torrotro.deployit.core.rest.view

import java.util.{Date, UUID}

case class MacroWithContentView(id: UUID, name: String, source: String, description: Option[String], override val lastSync: Option[Date], override val commitUser: Option[String], override val commitHash: Option[String],
                                content: ContentView) extends ViewWithSyncInfo
