// Stand-in for com.torrotro.ascode.exception.AsCodeException of the maker's as-code library: a refused definition.
package com.torrotro.ascode.exception

class AsCodeException(message: String) extends RuntimeException(message)
