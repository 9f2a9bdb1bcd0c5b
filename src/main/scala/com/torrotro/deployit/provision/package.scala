/*
 * Defines JList as a short alias for java.util.List throughout the provision package.
 */
package com.torrotro.deployit

package object provision {
  type JList[T] = java.util.List[T]
}
