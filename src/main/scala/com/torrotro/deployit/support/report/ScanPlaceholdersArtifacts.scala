/*
 * Immutable counter of artifacts and their summed byte size.
 */
package com.torrotro.deployit.support.report

case class ScanPlaceholdersArtifacts(number: Int = 0, sizeOfBytes: Long = 0L) {
   /**
    * Returns a new instance rather than mutating, e.g. (2, 100).newSize(50) gives (3, 150).
    */
   def newSize(size:Long) = {
     new ScanPlaceholdersArtifacts(number + 1, sizeOfBytes + size)
   }
}
