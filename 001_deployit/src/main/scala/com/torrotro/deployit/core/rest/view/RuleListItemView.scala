/*
 * Holds one rule's summary for list responses; lastSync is None when no sync date exists.
 */
package com.torrotro.deployit.core.rest.view

import java.util.UUID
import java.util.Date

case class RuleListItemView(id:UUID, name:String, source:String, description:String, lastSync: Option[Date])
