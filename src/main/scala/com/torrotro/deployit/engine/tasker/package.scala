/*
 * Declares TaskId as an alias of String for task ids.
 */
package com.torrotro.deployit.engine

package object tasker {
  type TaskId = String
}
