/*
 * Pairs a value of any type with a content string and its location string.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.dto

case class DTOWithContent[DTO](dto: DTO, contentLocation: String, content: String)
