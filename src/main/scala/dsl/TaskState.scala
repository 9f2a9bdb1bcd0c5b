/*
 * Scala Enumeration of three task states; the TaskState alias names its Value type.
 */
package dsl

object TaskState extends Enumeration {
  type TaskState = Value
  val SUCCESSFUL, FAILED, ABORTED = Value
}
