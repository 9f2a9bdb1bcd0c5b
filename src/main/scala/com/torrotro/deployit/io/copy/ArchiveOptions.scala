package com.torrotro.deployit.io.copy

import com.torrotro.deployit.plugin.overthere.DefaultCopyStrategyName

/**
 * Options used to extract (or package) archives with.
 *
 * @param stripComponents Amount of path elements to strip from each path in the archive. Defaults to `0`.
 * @param members Archive members. Defaults to empty set.
 * @param defaultCopyStrategyName Default copy strategy used to extract (or package) the archive. Defaults to OneByOne.
 */
case class ArchiveOptions(
    stripComponents: Int,
    members: Set[String],
    defaultCopyStrategyName: DefaultCopyStrategyName,
    extractToTargetPath:Boolean,
    targetDestPath:String
    ) {

  def isDefault: Boolean = {
    val defaultOptions = ArchiveOptions.newDefaultInstance()
    // Case-class equality compares all five fields, so a non-empty targetDestPath or
    // extractToTargetPath set to true already makes the options non-default. Set equality ignores
    // member order.
    this == defaultOptions
  }

  /**
   * Members print as "[a, b]", and an empty set prints as "[]".
   */
  override def toString() = "ArchiveOptions(stripComponents=" + stripComponents + ", members=" + (if (members != null && members.isEmpty) "[]" else members mkString ("[", ", ", "]")) + ", defaultCopyStrategyName=" + defaultCopyStrategyName + ", extractToTargetPath=" + extractToTargetPath + ", targetDestPath=" + targetDestPath + ")"

}

/**
 * Factory for [[com.torrotro.deployit.io.copy.ArchiveOptions]] instances.
 */
object ArchiveOptions {

  /**
   * @return default archive options: no members, zero components stripped, OneByOne copy strategy.
   */
  def newDefaultInstance(): ArchiveOptions = ArchiveOptions(0, Set(), DefaultCopyStrategyName.OneByOne, false, "")

  /**
   * @return customized archive options: no members, zero components stripped, custom copy strategy name.
   */
  def fromCopyStrategy(defaultCopyStrategyName: DefaultCopyStrategyName): ArchiveOptions =
    // Differs from the default only in the strategy, so fromCopyStrategy(OneByOne).isDefault is
    // true.
    ArchiveOptions(0, Set(), defaultCopyStrategyName, false, "")

}
