/*
 * Implicitly wraps a slash-separated id string to give its last segment, everything before its
 * last slash, and its first segment.
 */
package com.torrotro.deployit.core

object IdExtensions {

    class IdString(id: String) {
      def getName: String = {
        val lastIndexOf = Option(id).getOrElse("").lastIndexOf('/')
        if (lastIndexOf > -1) {
          id.substring(lastIndexOf + 1)
        } else {
          id
        }
      }
  
      def getParent: String = {
        val lastIndexOf = Option(id).getOrElse("").lastIndexOf('/')
  
        // The test is greater than zero, so "/a" yields an empty parent just as "a" does.
        if (lastIndexOf > 0) {
          id.substring(0, lastIndexOf)
        } else {
          ""
        }
      }
  
      def getRoot: String = {
        Option(id).map(_.split('/').head).orNull
      }
  }
  
  implicit def idString(id: String) = new IdString(id)
}
