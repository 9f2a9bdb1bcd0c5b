/*
 * Immutable value giving a new rules file's source id, directory, file name, branch and text
 * content.
 */
package com.torrotro.deployit.core.rest.dto

case class NewRulesFileDTO(sourceId: String, directory: String, fileName: String, branch: String, content: String)
