/*
 * Pairs a JSON pointer with the line number where that path's token was found.
 */
package com.torrotro.deployit.plugin.service

import com.fasterxml.jackson.core._

private case class LinePointer(pointer: JsonPointer, position: Int)
