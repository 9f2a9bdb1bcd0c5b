package com.torrotro.deployit.repository.sql.specific

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.sql.base.CiPKType

/** Stores properties of some types outside XLD_CI_PROPERTIES; the built SQL repository keeps every property there, so none is defined. */
trait TypeSpecificPersisterFactory {
  def createInserter(t: Type, ciId: CiPKType): Option[TypeSpecificInserter]
}

trait TypeSpecificInserter
