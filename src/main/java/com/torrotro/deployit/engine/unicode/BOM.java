package com.torrotro.deployit.engine.unicode;

/**
 * The byte order mark a text file starts with, if any.
 */
public enum BOM {
    NONE, UTF8, UTF16BE, UTF16LE
}
