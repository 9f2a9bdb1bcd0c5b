package com.torrotro.deployit.repository.sql.base

import com.torrotro.deployit.core.sql.Queries

/** A CI row without parent (set afterwards with UPDATE_PARENT, parent first) and secured CI (the 9th value, NULL). */
trait CiQueries extends Queries {
  import CIS._
  lazy val INSERT = sqlb"insert into $tableName ($ci_type, $name, $token, $created_at, $created_by, $modified_at, $modified_by, $path, $secured_ci) values (?, ?, ?, ?, ?, ?, ?, ?, ?)"
  lazy val UPDATE_PARENT = sqlb"update $tableName set $parent_id = ? where $ID = ?"
}
