package com.torrotro.deployit.plugin.api.utils;

/** The null-safe string checks under the name the older server code uses. */
public class Strings extends com.torrotro.deployit.booter.local.utils.Strings {
}
