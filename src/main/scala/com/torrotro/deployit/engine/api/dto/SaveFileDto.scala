/*
 * Describes a request to save a file from a source into a directory, with a stitch rule, branch
 * and type. Jackson marks every field except directory as required.
 */
package com.torrotro.deployit.engine.api.dto

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Holds the two string values meant for the type field.
 */
object SaveFileDto {
  val CreateType: String = "CREATE"
  val UpdateType: String = "UPDATE"
}

case class SaveFileDto(@JsonProperty(required = true) sourceId: String, @JsonProperty(required = true) fileName: String, directory: String, @JsonProperty(required = true) stitchRule: String, @JsonProperty(required = true) branch: String, @JsonProperty(required = true) `type`: String) {}
