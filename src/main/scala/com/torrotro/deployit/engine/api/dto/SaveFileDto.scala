package com.torrotro.deployit.engine.api.dto

import scala.beans.BeanProperty

/** A rules file to create or update (by type) in a directory of a branch of a rules source. */
class SaveFileDto {
  @BeanProperty var `type`: String = _
  @BeanProperty var sourceId: String = _
  @BeanProperty var branch: String = _
  @BeanProperty var directory: String = _
  @BeanProperty var fileName: String = _
  @BeanProperty var stitchRule: String = _
}

object SaveFileDto {
  val CreateType = "create"
  val UpdateType = "update"
}
