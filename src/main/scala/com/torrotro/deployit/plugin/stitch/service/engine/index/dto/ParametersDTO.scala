/*
 * Pairs a parsed Jackson JSON tree with a content location and content text.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto

import com.fasterxml.jackson.databind.JsonNode

case class ParametersDTO(dto: JsonNode, contentLocation: String, content: String)
