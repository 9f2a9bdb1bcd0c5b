/*
 * An immutable record of three strings, path, cond and value, compared by value.
 */
package com.torrotro.deployit.model

case class Activator(path: String, cond: String, value: String)
