package com.torrotro.deployit.repository.sql.commands

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

/** A bean that the SQL repository's command listener calls for each CI before a command deletes it. */
trait CiLifecycleHook {
  def preDelete(ci: ConfigurationItem): Unit
}
