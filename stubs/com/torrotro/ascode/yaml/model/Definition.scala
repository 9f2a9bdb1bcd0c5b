// Stand-in for com.torrotro.ascode.yaml.model.Definition of the maker's as-code library: one YAML document.
package com.torrotro.ascode.yaml.model

case class Definition(apiVersion: String, metadata: Option[Map[String, String]], kind: String, spec: Spec)
