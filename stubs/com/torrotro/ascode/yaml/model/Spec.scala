// Stand-in for com.torrotro.ascode.yaml.model.Spec of the maker's as-code library: the body of a definition.
package com.torrotro.ascode.yaml.model

trait Spec
