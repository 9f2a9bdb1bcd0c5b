/*
 * Queue connection factory item that inherits every setting from WasWmqConnectionFactory and
 * counts as a WasResource.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;

import java.io.Serializable;

@ConfigurationItem
public class WasWmqQueueConnectionFactory extends WasWmqConnectionFactory implements WasResource, Serializable {
}
