/*
 * Two constants; PROVIDED is declared before MANAGED.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDestinationClass {
    PROVIDED,
    MANAGED
}
