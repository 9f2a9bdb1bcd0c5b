/*
 * Discoverable configuration item that reuses all of WasManagedApacheHttpdServer unchanged.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(discoverable = true)
public class WasUnManagedApacheHttpdServer extends WasManagedApacheHttpdServer {
}
