/*
 * Single-method factory that turns a CiPKType value into a RelationsTableJoinDef, with
 * implementations choosing the tables and columns.
 */
package com.torrotro.deployit.repository.sql.specific.configurable

import com.torrotro.deployit.repository.sql.base.CiPKType
import com.torrotro.deployit.repository.sql.specific.RelationsTableJoinDef

trait RelationsTableJoinDefBuilder {

  def build(pk: CiPKType): RelationsTableJoinDef

}
