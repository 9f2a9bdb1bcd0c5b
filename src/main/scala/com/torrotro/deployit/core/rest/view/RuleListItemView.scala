package com.torrotro.deployit.core.rest.view

import java.util.{Date, UUID}

/** A rule in a list, with its namespace, source, branch (None: the main branch) and the end of its source's last sync. */
case class RuleListItemView(id: UUID, name: String, namespace: String, sourceId: String, branchName: Option[String],
                            description: String, lastSyncDate: Option[Date])
