// Stand-in for com.torrotro.ascode.service.spec.InterpreterContext of the maker's as-code library: the definition
// to interpret and, when known, where it came from.
package com.torrotro.ascode.service.spec

import com.torrotro.ascode.yaml.model.Definition

case class InterpreterContext(definition: Definition, source: Option[String])
