// Stand-in for com.torrotro.xlplatform.utils.ResourceManagement of the maker's xl-platform library:
// runs a function on a resource and closes the resource afterwards, also when the function fails.
package com.torrotro.xlplatform.utils

object ResourceManagement {
  def using[A <: AutoCloseable, B](resource: A)(body: A => B): B =
    try body(resource) finally if (resource != null) resource.close()
}
