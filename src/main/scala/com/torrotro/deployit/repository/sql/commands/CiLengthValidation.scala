package com.torrotro.deployit.repository.sql.commands

import com.torrotro.deployit.checks.Checks.checkArgument
import com.torrotro.deployit.repository.sql.base.CIS

/** An id and its name must fit their columns of XLD_CIS, as SqlRepositoryService checks on create. */
trait CiLengthValidation {
  def validateCiNameAndIdLengths(id: String): Unit =
    checkArgument(id.length <= CIS.MAXIMUM_ID_LENGTH && id.substring(id.lastIndexOf('/') + 1).length <= CIS.MAXIMUM_NAME_LENGTH, "The id [%s] or its name is too long", id)
}
