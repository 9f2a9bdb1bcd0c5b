/*
 * Pairs the path of a token on the target line with that token.
 */
package com.torrotro.deployit.plugin.service

import com.fasterxml.jackson.core._

private case class SnippetPointer(pointer: JsonPointer, token: JsonToken)
