package com.torrotro.deployit.plugin.stitch.service.engine.util

object PatchOperations extends Enumeration {
  type PatchOperations = Value
  val add, remove, replace, copy, move, test = Value

  def isValidPatchOperation(op: String): Boolean = {
    // Case-sensitive match against value names, so "Add" is rejected.
    PatchOperations.values.exists(_.toString == op)
  }
  def areValidPatchOperations(ops: List[String]) = {
    val booleanList = ops.map(op => PatchOperations.values.exists(_.toString == op))
    // An empty list counts as valid.
    booleanList.find(_ == false).isEmpty
  }
  def listOfInvalidOperations(ops: List[String]) = {
    ops.filterNot(isValidPatchOperation(_)) // 'Not' bit makes it return those items for which the predicate is false
  }
}
