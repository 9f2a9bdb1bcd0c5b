package com.torrotro.deployit.plugin.overthere;

/** How a folder is copied to a host: file by file, or as one tar or zip archive unpacked there. */
public enum CopyStrategyName {
    OneByOne, Tar, ZipUnix, ZipWindows
}
