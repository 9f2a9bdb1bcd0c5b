/*
 * Declares a folder artifact type for static content, adding no members.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Deployable static content artifact.")
public class StaticContent extends Folder {
}
