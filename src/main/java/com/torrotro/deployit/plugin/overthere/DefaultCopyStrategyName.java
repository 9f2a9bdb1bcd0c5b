package com.torrotro.deployit.plugin.overthere;

/*
 * The default copy strategy name.
 */
public enum DefaultCopyStrategyName {
  /**
   * Copy one file at a time.
   */
  OneByOne,
  /**
   * Copy as a tar.
   */
  Tar,
  /**
   * Copy as a zip.
   */
  Zip;
}
