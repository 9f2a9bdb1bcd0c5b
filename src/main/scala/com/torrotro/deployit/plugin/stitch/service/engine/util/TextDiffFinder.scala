package com.torrotro.deployit.plugin.stitch.service.engine.util

import com.github.difflib.{DiffUtils, UnifiedDiffUtils}

import scala.jdk.CollectionConverters._

/** The line diff of two texts in unified form (three lines of context); empty when they are equal. A null text counts as empty. */
object TextDiffFinder {
  def textDiff(input: String, output: String): String = {
    val before = lines(input)
    val patch = DiffUtils.diff(before, lines(output))
    UnifiedDiffUtils.generateUnifiedDiff("input", "output", before, patch, 3).asScala.mkString("\n")
  }

  private def lines(text: String): java.util.List[String] = Option(text).filter(_.nonEmpty).map(_.split("\r?\n").toList).getOrElse(Nil).asJava
}
