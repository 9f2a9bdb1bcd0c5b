/*
 * Computes one digest over an ordered list of files by feeding each file's name and then its bytes
 * into a single shared MessageDigest. listAllFilesSorted supplies that list by walking a directory
 * depth-first with children sorted by name, so an unchanged tree yields the same order and the
 * same digest.
 */
package com.torrotro.xlplatform.io

import java.io._
import java.nio.charset.StandardCharsets
import java.security.DigestInputStream

import com.torrotro.deployit.checksum.ChecksumAlgorithmProvider
import com.torrotro.deployit.util.{DevNull, JavaCryptoUtils}
import com.torrotro.overthere.util.OverthereUtils
import org.slf4j.LoggerFactory

object FolderChecksum {
  private val logger = LoggerFactory.getLogger(FolderChecksum.getClass)

  def calculateChecksum(files: List[File], checksumAlgorithmProvider: ChecksumAlgorithmProvider): String = {
    val messageDigest = checksumAlgorithmProvider.getMessageDigest

    def processFiles(listOfFiles: List[File]) = {
      listOfFiles.foreach(file => {
        val filename = file.getName
        logger.trace(s"processing file for checksum: $filename")
        // Only the bare name is hashed, not the path, so a rename changes the result but moving a
        // file between folders does not.
        messageDigest.update(filename.getBytes(StandardCharsets.UTF_8))
        val fileInputStream = new FileInputStream(file)
        try {
          val dis = new DigestInputStream(fileInputStream, messageDigest)
          // Reading through the DigestInputStream updates the digest; the copied bytes are
          // discarded.
          OverthereUtils.write(dis, new DevNull)
        } finally {
          fileInputStream.close()
        }
      })
      JavaCryptoUtils.digest(messageDigest)
    }

    // An empty list returns "" without using the digest.
    if (files.nonEmpty) processFiles(files) else ""
  }

  def listAllFilesSorted(directory: File): List[File] = {
    def treeStream(directory: File): Stream[File] =
      directory #:: (if (directory.isDirectory) directory.listFiles.sortBy(_.getName).toStream.flatMap(treeStream) else Stream.empty)

    treeStream(directory).filter(_.isFile).toList
  }

}
