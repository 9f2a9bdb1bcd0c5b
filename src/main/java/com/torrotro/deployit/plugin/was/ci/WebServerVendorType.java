/*
 * A closed set of two web server vendor kinds, APACHE and IHS.
 */
package com.torrotro.deployit.plugin.was.ci;

public enum WebServerVendorType {
    APACHE,
    IHS;
}
