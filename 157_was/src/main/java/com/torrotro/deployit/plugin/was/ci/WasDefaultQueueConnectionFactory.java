/*
 * Marks a WasJmsConnectionFactory subtype as a configuration item and a WasResource, adding no
 * members of its own.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description="A queue connection factory in WebSphere's V5 default messaging provider")
public class WasDefaultQueueConnectionFactory extends WasJmsConnectionFactory implements WasResource {
}
