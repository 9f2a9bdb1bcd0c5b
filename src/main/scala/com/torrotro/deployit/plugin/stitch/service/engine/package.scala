/*
 * Defines Parameters, a mutable string-keyed map alias used across the engine package.
 */
package com.torrotro.deployit.plugin.stitch.service

import scala.collection.mutable

package object engine {

  type Parameters = mutable.Map[String, AnyRef]
}
