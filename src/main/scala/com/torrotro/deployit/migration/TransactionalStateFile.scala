package com.torrotro.deployit.migration

import java.io.{ByteArrayOutputStream, DataOutputStream, File, RandomAccessFile}

import grizzled.slf4j.Logging

/**
  * Keeps the migration state in a file in a crash resistant way. This class takes care of
  * opening, closing and flushing the writes to the file. We use the [[RandomAccessFile]]
  * because we want to make sure we really write the file to disk.
  *
  * The [[commit()]] method MUST be called to persist data during write, even when you'r not
  * going to read any of the written data back in.
  */
class TransactionalStateFile(private val migrationStateFile: File) extends AutoCloseable with Logging {
  import TransactionalStateFile.PROPERTY_STEP_MARKER

  /**
   * Length is taken before opening, so it marks where the previously committed state ends; bytes
   * appended during this run never count as data to read back.
   */
  private val endOfFile = migrationStateFile.length()
  private val accessFile = new RandomAccessFile(migrationStateFile, "rw")

  private var bytes: ByteArrayOutputStream = _
  private var buffer: DataOutputStream = _

  createBuffers()

  private def createBuffers(): Unit = {
    bytes = new ByteArrayOutputStream(1024 * 1024)
    buffer = new DataOutputStream(bytes)
  }

  /**
   * Reading replays earlier runs; once the position reaches the old end, callers switch from
   * reading to buffered writing.
   */
  def hasMoreData: Boolean = accessFile.getChannel.position() < endOfFile

  def checkIdentifier(identifier: String): Unit = {
    val id = accessFile.readUTF()
    if (identifier != id) {
      logger.warn(s"Found out of order node in migration state file. state: $id, node: $identifier.")
    }
  }

  def writeIdentifier(identifier: String): Unit = buffer.writeUTF(identifier)

  def readAndCheckIdentifierAndPk(identifier: String): (String, Int) = {
    val id = accessFile.readUTF()
    val pk = accessFile.readInt()
    logger.trace(s"Read from migration state $id -> $pk.")
    if (identifier != id) {
      logger.warn(s"Found out of order node in migration state file. state: $id, node: $identifier.")
    }
    (id, pk)
  }

  def writeIdentifierAndPk(identifier: String, pk: Int): Unit = {
    buffer.writeUTF(identifier)
    buffer.writeInt(pk)
  }

  def commit(): Unit = {
    buffer.flush()
    accessFile.write(bytes.toByteArray)
    // flush the written content to disk (without meta data)
    accessFile.getChannel.force(false)

    // Fresh buffers keep the next commit from writing these bytes a second time.
    createBuffers()
  }

  def handlePropertyStepMarker(): Unit = {
    if (hasMoreData) {
      val found = accessFile.readUTF()
      if (found != PROPERTY_STEP_MARKER) {
        logger.warn(s"Found out of order content in migration state file. found: '$found', expected '$PROPERTY_STEP_MARKER'.")
      }
    } else {
      // Written straight to the file, not the buffer; it is forced to disk with the next commit.
      accessFile.writeUTF(PROPERTY_STEP_MARKER)
    }
  }

  override def close(): Unit = {
    buffer.close()
    accessFile.close()
  }
}

object TransactionalStateFile {
  val PROPERTY_STEP_MARKER = "PROPERTY_STEP_MARKER"
}
