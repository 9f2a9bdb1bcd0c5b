package com.torrotro.deployit.core.config.db

import scala.beans.BeanProperty

/** A configuration section that holds the settings of one database. */
trait DatabaseAware {
  @BeanProperty var database: DatabaseConfig
}
