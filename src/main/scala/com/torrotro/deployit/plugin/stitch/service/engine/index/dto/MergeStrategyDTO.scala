/*
 * Holds a merge strategy, with its fields bound to the JSON keys "type" and "path".
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto

import com.fasterxml.jackson.annotation.JsonProperty

case class MergeStrategyDTO(@JsonProperty("type") mergeType: String, @JsonProperty("path") mergePath: String)
