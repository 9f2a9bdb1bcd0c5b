/*
 * Immutable value of four strings: branch, name, namespace and source id, with no content field.
 */
package com.torrotro.deployit.core.rest.dto

case class UpdateRulesFileDTO(branch: String, name: String, namespace: String, sourceId: String)
