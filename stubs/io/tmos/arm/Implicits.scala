// Stand-in for the arm4s library's Implicits, written for this build: `resource.manage.map(f)`
// applies f to the resource and closes it afterwards, also when f throws.
package io.tmos.arm

object Implicits {
  implicit final class ManagedResource[A <: AutoCloseable](private val resource: A) {
    def manage: ManagedResource[A] = this

    def map[B](f: A => B): B =
      try f(resource)
      finally if (resource != null) resource.close()
  }
}
