/*
 * Reads a task node using only the behaviour inherited from TaskReader.
 */
package com.torrotro.deployit.task.archive.jcr

import javax.jcr.Node

class DefaultTaskReader(val taskNode: Node) extends TaskReader
