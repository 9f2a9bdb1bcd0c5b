/*
 * Supplies TaskReader with the Reader passed to its constructor.
 */
package com.torrotro.deployit.task.archive.sql

import java.io.Reader

class StreamingTaskReader(override val reader: Reader) extends TaskReader
