/*
 * Serializes an archived task to XML with XStream at exportDir/<start date as yyyyMMdd>/<task
 * id>.xml, creating the date folder when absent and logging start and end through the given
 * callback.
 */
package com.torrotro.deployit.task.archive

import java.io.FileOutputStream
import java.nio.file.{Files, Paths}

import com.thoughtworks.xstream.XStream

case class TaskExporter(exportDir: String, writer: XStream) {
  def exportTask(t: ArchivedTask)(log: String => Unit): Unit = {
    val taskFileName = s"""$exportDir/${t.getStartDate.toString("yyyyMMdd")}/${t.getId}.xml"""

    val archivePath = Paths.get(taskFileName)
    if (!Files.exists(archivePath.getParent)) Files.createDirectories(archivePath.getParent)

    log(s"Exporting task ${t.getId} to $taskFileName")
    val os = new FileOutputStream(taskFileName)
    try {
      writer.toXML(t, os)
    } finally {
      os.close()
      log(s"Export of task ${t.getId} done.")
    }
  }
}
