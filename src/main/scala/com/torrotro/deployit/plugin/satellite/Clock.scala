/*
 * Wraps System.currentTimeMillis behind a trait, and Clock() returns the system-backed singleton.
 */
package com.torrotro.deployit.plugin.satellite

trait Clock {
  def currentTimeMillis(): Long
}

object Clock {
  def apply(): Clock = SystemClock

  case object SystemClock extends Clock {
    def currentTimeMillis(): Long = System.currentTimeMillis()
  }
}
