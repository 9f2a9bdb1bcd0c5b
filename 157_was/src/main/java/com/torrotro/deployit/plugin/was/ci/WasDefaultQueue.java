/*
 * Marks a WasJmsQueue subtype as a configuration item and a WasResource, with no members of its
 * own.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description="A queue in WebSphere's V5 default messaging provider")
public class WasDefaultQueue extends WasJmsQueue implements WasResource {
}
