/*
 * Topic configuration item whose behaviour all comes from JbossasDestination.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem
public class JbossasTopic extends JbossasDestination {
}
