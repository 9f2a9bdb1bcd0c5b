/*
 * Declares an empty class with no fields, methods or annotation.
 */
package com.torrotro.deployit.plugin.wls.ci;

public class AutoFillingWlsSharedLibraryMapping {

}
