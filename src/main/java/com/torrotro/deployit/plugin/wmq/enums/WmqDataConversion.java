/*
 * Two constants; valueOf must be given NO_CONVERSION exactly, underscore included.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDataConversion {
    CONVERSION,
    NO_CONVERSION
}
